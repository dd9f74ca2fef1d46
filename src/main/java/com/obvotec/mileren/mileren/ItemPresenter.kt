/*
 * Opens catalogue items for a BaseActivity, either by starting a viewer for the url or by flagging
 * the activity so the item is tried again.
 */
package com.obvotec.mileren.mileren

import android.content.Intent
import android.net.Uri
import com.obvotec.mileren.mileren.Data.Catalogue.CatalogueItem

class ItemPresenter(private val activity: BaseActivity) {

    /**
     * Opens the item's url in an outside viewer. An item with no url yet is left pending, to be
     * refreshed and opened again on the next resume.
     */
    fun openItem(item: CatalogueItem, @Suppress("UNUSED_PARAMETER") inApp: Boolean) {
        val url = item.url
        // Null and empty urls both take this branch, so an intent with a blank address is never
        // started.
        if (url.isNullOrEmpty()) {
            activity.setHasPendingItem(true)
            return
        }
        // If no installed app handles the address, startActivity throws ActivityNotFoundException.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
