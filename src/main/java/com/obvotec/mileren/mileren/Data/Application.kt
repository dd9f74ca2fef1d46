/*
 * Shapes of the config that DataLoader parses with Gson and RealmDB stores; every field is
 * nullable or has a default, so keys absent from the JSON leave those defaults.
 */
package com.obvotec.mileren.mileren.Data.Application

import com.obvotec.mileren.mileren.Data.Catalogue.CatalogueItem
import com.obvotec.mileren.mileren.Data.Catalogue.HomeItem

class ApplicationConfig(
    var items: List<HomeItem>? = null,
    var services: List<ApplicationService>? = null,
    var scope: ApplicationScope? = null,
    var catalogue: List<CatalogueItem>? = null
)

class ApplicationScope(var apiKey: String? = null, var host: String? = null, var showBio: Boolean = false)

class ApplicationService(var serviceName: String? = null)

class ApplicationTheme
