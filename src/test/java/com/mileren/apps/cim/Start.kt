/*
 * Runs the app once under Robolectric and prints what it shows, for use from a command line rather
 * than as a check: it asserts nothing.
 */
package com.mileren.apps.cim

import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.mileren.apps.cim.cpd.R
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): Android's part, played by Robolectric. It launches the app from the
 * manifest and prints what the screen shows. With -Dname=… (and -Demail=…) it types them into the
 * sign-in dialog and signs in first.
 */
class Start : AppTest() {

    @Test
    fun start() {
        val activity = launch().get()
        val dialog = latestDialog()
        if (dialog != null && dialog.isShowing) {
            println("Sign-in dialog: " + dialogTexts(dialog).filter { it.isNotBlank() }.joinToString(" | "))
            // Without a name property the run ends after printing the dialog.
            val name = System.getProperty("name") ?: return
            // A missing email property types an empty email.
            submitSignIn(dialog, name, System.getProperty("email", ""))
        }
        // Ends quietly when the screen never reached the WebView, for example after a failed
        // sign-in.
        val webView = activity.findViewById<WebView>(R.id.cpdWebView) ?: return
        println("CIM screen, toolbar title: " + (activity.findViewById<Toolbar>(R.id.toolbar).title ?: "(none until the page reports one)"))
        println("WebView: " + shadowOf(webView).lastLoadedUrl)
    }
}
