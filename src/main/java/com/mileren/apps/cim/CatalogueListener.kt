package com.mileren.apps.cim

import catalogue.CatalogueService

/**
 * Registered from CimFragment.onStart. Catalogue updates need no action here.
 */
internal class CatalogueListener : CatalogueService.Listener {
    override fun onCatalogueUpdated() {
        // Nothing to do at this point
    }
}
