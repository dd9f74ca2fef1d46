/*
 * Shows account dialogs over its BaseActivity, reading the current user from the application on
 * every call.
 */
package com.obvotec.mileren.mileren

import androidx.appcompat.app.AlertDialog

class Navigator(private val activity: BaseActivity) {

    /**
     * Shows the signed-in user's name and email.
     */
    fun showProfile() {
        val app = activity.milerenApp()
        // Either value may be null, which gives a dialog with no title or no message rather than a
        // failure.
        AlertDialog.Builder(activity)
            .setTitle(app.signInResponse?.userName)
            .setMessage(app.userProfile?.email)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
