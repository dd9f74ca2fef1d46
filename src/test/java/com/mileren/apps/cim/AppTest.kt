/*
 * Base for the Robolectric tests: it exposes the application Robolectric created, launches the app
 * as Android would, stores a signed-in user directly, and reads and drives AlertDialogs by walking
 * their view tree. Around every test it swaps Picasso's static singleton by reflection for one
 * whose downloader always fails, keeping the app's own instance so tests can check it, and clears
 * the field afterwards. Subclasses do their setup before launch(), because launch() runs the whole
 * start-up at once.
 */
package com.mileren.apps.cim

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obvotec.mileren.mileren.Data.User.UserProfile
import com.obvotec.mileren.mileren.MilerenApplication
import com.obvotec.mileren.mileren.services.AuthenticatorService
import com.squareup.picasso.Downloader
import com.squareup.picasso.Picasso
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as Android does: Robolectric creates MilerenApplication from the manifest, and
 * launch() starts the manifest's launcher activity.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: MilerenApplication
        get() = RuntimeEnvironment.getApplication() as MilerenApplication

    @Suppress("UNCHECKED_CAST")
    fun launch(): ActivityController<SplashActivity> {
        // The launcher intent comes from the manifest; without a launcher activity the !! throws
        // here.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The cast is unchecked, so another launcher class would fail only later, where a
        // SplashActivity member is used.
        val activityClass = Class.forName(intent.component!!.className) as Class<SplashActivity>
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        return Robolectric.buildActivity(activityClass, intent).setup()
    }

    fun signIn(userName: String, email: String) {
        // Writes the user straight into storage, skipping the dialog, so a later launch starts
        // signed in.
        app.userProfileService.signIn(AuthenticatorService().signIn(userName), UserProfile(email))
    }

    /**
     * Null when no dialog has been shown; the cast fails if the latest dialog is not an
     * AlertDialog.
     */
    fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as AlertDialog?

    fun dialogTexts(dialog: AlertDialog): List<String> =
        views(dialog.window!!.decorView).filterIsInstance<TextView>().map { it.text.ifEmpty { it.hint ?: "" }.toString() }

    /** Types the user name and email into the sign-in dialog and presses its sign-in button. */
    fun submitSignIn(dialog: AlertDialog, userName: String, email: String) {
        // Fields are matched to values in view-tree order, so the first EditText gets the name and
        // the second the email, the order SignInFlow adds them; zip stops at the shorter list.
        views(dialog.window!!.decorView).filterIsInstance<EditText>()
            .zip(listOf(userName, email)) { field, text -> field.setText(text) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog delivers its button listener through a message on the main looper, so the
        // sign-in runs only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first, each parent before its children, which fixes the field order used above.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Generic, so callers name the view type at the call site instead of casting.
     */
    fun <T : View> Activity.view(id: Int): T = findViewById(id)

    /**
     * Picasso's private static field, opened by reflection so tests can swap the app-wide
     * instance.
     */
    private val picassoSingleton = Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }

    /** The Picasso that MilerenApplication.onCreate set. */
    var appPicasso: Any? = null

    /** The tests' Picasso downloads nothing: the avatar's address is not on this machine. */
    @Before
    fun offlinePicasso() {
        // Read before it is replaced, so a test can check that the application made its own.
        appPicasso = picassoSingleton.get(null)
        val offline = object : Downloader {
            // Every image request fails at once, so no test reaches the network.
            override fun load(request: Request): Response = throw IOException("offline")
            override fun shutdown() {}
        }
        picassoSingleton.set(null, Picasso.Builder(app).downloader(offline).build())
    }

    /** Picasso's singleton outlives the app that set it; the next app start sets it again. */
    @After
    fun resetPicasso() {
        picassoSingleton.set(null, null)
    }
}
