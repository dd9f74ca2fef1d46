/*
 * Checks what MilerenApplication sets up and stores, without launching an activity: services and
 * notification channels made at creation, the cache header its interceptor writes, and round trips
 * of scope, biometric flags, translations and config. Robolectric builds a fresh application for
 * each test, so each one starts from empty storage.
 */
package com.mileren.apps.cim

import android.app.NotificationManager
import com.obvotec.mileren.mileren.Data.Application.ApplicationConfig
import com.obvotec.mileren.mileren.Data.Application.ApplicationScope
import com.obvotec.mileren.mileren.Data.Application.ApplicationService
import com.obvotec.mileren.mileren.MilerenApplication
import com.obvotec.mileren.mileren.RealmDB
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApplicationTest : AppTest() {

    @Test
    fun onCreateStartsServicesChannelsAndPicasso() {
        // A fresh install has no stored user.
        assertFalse(app.userProfileService.isSignedIn)
        assertNotNull(app.catalogueService)
        val notifications = app.getSystemService(NotificationManager::class.java)
        // getNotificationChannel gives null for an unknown id, so a wrong id fails here on the
        // importance read.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("cim_channel_id").importance)
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("exoplayer-notifications").importance)
        // Captured by the @Before hook before the swap, so this shows the application's start-up
        // set one.
        assertNotNull(appPicasso)
    }

    private fun cacheControlFor(url: String): String? {
        // Interceptors run in the order added, so the application's interceptor gets this canned
        // 200, whose headers forbid caching, on its way back and is the only thing that can change
        // Cache-Control; no network is touched.
        val client = OkHttpClient.Builder()
            .addInterceptor(MilerenApplication.CacheControlInterceptor())
            .addInterceptor { chain ->
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .header("Cache-Control", "no-cache").header("Pragma", "no-cache")
                    .body(ResponseBody.create(null, "")).build()
            }
            .build()
        return client.newCall(Request.Builder().url(url).build()).execute().header("Cache-Control")
    }

    @Test
    fun mediaResponsesAreCachedForAWeek() {
        // 604800 seconds is 7 × 24 × 3600, one week; paths under the media-server and
        // cm-media-store segments are expected to get it.
        assertEquals("max-age=604800", cacheControlFor("https://learning.example/media-server/a.png"))
        assertEquals("max-age=604800", cacheControlFor("https://learning.example/files/cm-media-store/a.png"))
        // An API path that merely ends with the media-server segment keeps the server's no-cache,
        // so the match must look at more than that word.
        assertEquals("no-cache", cacheControlFor("https://learning.example/api/media-server"))
    }

    @Test
    fun scopeIsSavedAndLoadedBack() {
        app.setScope(ApplicationScope("key", "learning.example", true))
        // Nulls the private in-memory field by reflection, so loadScope has to read the saved copy
        // back.
        MilerenApplication::class.java.getDeclaredField("scope").apply { isAccessible = true }.set(app, null)

        val loaded = app.loadScope()!!
        assertEquals("key", loaded.apiKey)
        assertEquals("learning.example", loaded.host)
    }

    @Test
    fun biometricFlagsAndScopeOverride() {
        app.setBiometricEnabled(true)
        app.setBiometricAsked(true)
        assertTrue(app.isBiometricEnabled())
        assertTrue(app.isBiometricAsked())

        // The third argument is showBio; false here is expected to switch off the biometrics
        // enabled above.
        app.setScope(ApplicationScope("key", "learning.example", false))
        assertFalse(app.isBiometricEnabled())
    }

    @Test
    fun emptyTranslationsTakeTheDefaultStrings() {
        // Assigning an empty map is expected to read back as the default strings, not as empty.
        app.translations = HashMap()
        assertEquals(app.defaultStrings, app.translations)
        assertTrue(app.translations.containsKey("search-empty"))
    }

    @Test
    fun configIsStoredAndServicesFoundByName() {
        // The named argument leaves items, scope and catalogue null; only the services are given.
        app.setConfig(ApplicationConfig(services = listOf(ApplicationService("cpd"), ApplicationService("news"))))

        // A new RealmDB on the same context reads the same preferences file, so this shows
        // setConfig wrote the config to storage.
        assertEquals(2, RealmDB(app).getConfig()!!.services!!.size)
        assertEquals("news", app.findService("news")!!.serviceName)
        // An unknown name gives null, not an exception.
        assertNull(app.findService("unknown"))
    }
}
