/*
 * Parses the bundled config afresh on each load(), fills in only what the application lacks,
 * always replaces the catalogue, and then hands routing to the activity.
 */
package com.obvotec.mileren.mileren

import com.google.gson.Gson
import com.obvotec.mileren.mileren.Data.Application.ApplicationConfig

/**
 * Loads the app's data from assets/config.json, then lets the activity route the user.
 */
class DataLoader(private val activity: BaseActivity) {

    fun load() {
        val app = activity.milerenApp()
        val config = activity.assets.open("config.json").reader().use {
            Gson().fromJson(it, ApplicationConfig::class.java)
        }

        // A config or scope the application already has wins over the bundled one, so values set
        // earlier survive a restart; the catalogue gets no such guard.
        if (app.getConfig() == null) {
            app.setConfig(config)
        }
        if (app.loadScope() == null) {
            config.scope?.let { app.setScope(it) }
        }
        // A config with no catalogue key empties the list, and the listeners are told in either
        // case.
        app.catalogueService.setItems(config.catalogue.orEmpty())

        activity.navigateOnStart()
    }
}
