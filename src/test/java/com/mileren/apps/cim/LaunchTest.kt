/*
 * Covers the first launch routes: without a stored user the sign-in dialog shows over a screen
 * with no WebView, and submitting it stores the user and opens the WebView screen; with a stored
 * user launch goes straight there. A blank name is expected to leave nobody signed in, and a
 * stored config without entries must not stop the start.
 */
package com.mileren.apps.cim

import android.webkit.WebView
import com.mileren.apps.cim.cpd.R
import com.obvotec.mileren.mileren.Data.Application.ApplicationConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {

    private fun signInThroughDialog(userName: String, email: String): SplashActivity {
        val activity = launch().get()
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        // No WebView yet, so the screen behind the dialog has not navigated.
        assertNull(activity.findViewById<WebView>(R.id.cpdWebView))

        submitSignIn(dialog, userName, email)
        return activity
    }

    @Test
    fun signingInFromTheDialogOpensTheCimScreen() {
        val activity = signInThroughDialog("ann", "ann@example.com")

        assertEquals("ann", app.signInResponse!!.userName)
        // The email typed in the dialog is what the profile stores.
        assertEquals("ann@example.com", app.userProfile!!.email)
        // The current destination shows routing happened, not just that a view exists.
        assertEquals(R.id.fragment_cim, activity.navController!!.currentDestination!!.id)
        assertNotNull(activity.findViewById<WebView>(R.id.cpdWebView))
    }

    @Test
    fun blankNameSignsNobodyIn() {
        // Whitespace only; SignInFlow does not trim the name, so it reaches the authenticator as
        // typed.
        val activity = signInThroughDialog("  ", "ann@example.com")

        assertFalse(app.userProfileService.isSignedIn)
        assertNull(activity.findViewById<WebView>(R.id.cpdWebView))
    }

    @Test
    fun signedInUserGoesStraightToTheCimScreen() {
        signIn("ann", "ann@example.com")
        val activity = launch().get()

        assertNull(latestDialog())
        // BaseActivity.applyUserProfile is expected to have set the title to the email.
        assertEquals("ann@example.com", activity.title)
        assertNotNull(activity.findViewById<WebView>(R.id.cpdWebView))
    }

    @Test
    fun storedConfigWithoutACpdEntryStillStarts() {
        // Stored before launch, so DataLoader keeps it instead of the bundled config; items is
        // empty, so the config has no entries.
        app.setConfig(ApplicationConfig(items = emptyList()))
        signIn("ann", "ann@example.com")

        assertNotNull(launch().get().findViewById<WebView>(R.id.cpdWebView))
    }
}
