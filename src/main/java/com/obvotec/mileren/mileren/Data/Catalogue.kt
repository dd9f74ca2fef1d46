/*
 * Config records parsed by Gson; CatalogueItem can update itself in place from the list that
 * CatalogueService currently holds.
 */
package com.obvotec.mileren.mileren.Data.Catalogue

import com.obvotec.mileren.mileren.MilerenApplication

class HomeItem(var entries: List<HomeItemEntry>? = null)

class HomeItemEntry(var ref: String? = null)

class CatalogueItem(var id: String? = null, var title: String? = null, var url: String? = null) {

    /**
     * Copies the newest fields of the item with the same id from the catalogue.
     */
    fun refresh(app: MilerenApplication) {
        // Returns with nothing changed when this item has no id or the catalogue has no item with
        // it, so title and url keep their old values.
        val newest = app.catalogueService.findItem(id ?: return) ?: return
        title = newest.title
        url = newest.url
    }
}
