/*
 * Splash screen activity that on start blocks until the startup controller finishes, then installs
 * an activity observer and screen delegate, starts the data loader and hides the action bar.
 * navigateOnStart applies the stored profile and sends a signed-in user to the cim fragment, or
 * starts the login flow otherwise.
 */
package com.mileren.apps.cim

import android.os.Bundle
import androidx.navigation.Navigation
import com.mileren.apps.cim.cpd.R
import com.obvotec.mileren.mileren.BaseActivity
import com.obvotec.mileren.mileren.Data.Catalogue.HomeItemEntry
import delegate.ScreenDelegate
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import observer.ActivityObserver
import startup.StartupController

open class SplashActivity : BaseActivity() {
    private lateinit var startupController: StartupController

    /**
     * Returns the last entry whose ref is "cpd" across all config items, since the loop never
     * stops early. Returns null if the config is missing or nothing matches.
     */
    fun findCpdEntry(): HomeItemEntry? {
        val home = milerenApp().getConfig()?.items

        var cpdEntry: HomeItemEntry? = null

        home?.forEach { item ->
            if (item.entries != null) {
                item.entries!!.forEach { entry ->
                    if (entry.ref == "cpd") {
                        cpdEntry = entry
                    }
                }
            }
        }

        return cpdEntry
    }

    override fun navigateOnStart() {
        navController = Navigation.findNavController(this, R.id.home_nav_fragment)
        if (milerenApp().userProfileService.isSignedIn()) {

            // The non-null assertion assumes a signed-in user always has a profile stored in
            // Realm; if none is found, this throws.
            val userProfile = milerenApp().userProfileService.getUserProfileFromRealm()!!
            applyUserProfile(userProfile, this@SplashActivity)
            // Navigation is skipped when already on the cim fragment. navigate throws
            // IllegalArgumentException when the current destination has no such action, and that
            // is swallowed so the current screen stays.
            if (navController!!.currentDestination?.id != R.id.fragment_cim) {
                try {
                    navController!!.navigate(R.id.action_splashFragment_to_cim)
                } catch (ignored: IllegalArgumentException) {
                }
            }
        } else {
            loginFlow().start("")
        }

        findCpdEntry()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity_layout)
        // The non-null assertion requires the theme to supply an action bar; onStart later hides
        // it.
        supportActionBar!!.setTitle(R.string.app_name)
    }

    override fun onStart() {
        super.onStart()

        startupController = StartupController(this)

        // Blocks until the startup steps have finished
        runBlocking {
            launch {
                startupController.prepare()
                startupController.start()
            }
        }
        // These run only after both startup steps have returned.
        setActivityObserver(ActivityObserver(this))
        setScreenDelegate(ScreenDelegate(this))
        dataLoader().load()
        supportActionBar?.hide()
    }
}
