/*
 * Drives the signed-in main screen: a launched SplashActivity whose WebView loads a signed
 * single-sign-on address. Each test stores the user, launches, then calls the WebView's shadow
 * clients directly to play page events, title changes, new-window requests and file choosing, and
 * checks what the activity does. One test installs reflection proxies for the WebView engine so
 * chooser results can be parsed; another follows the skills-analysis menu item through the
 * catalogue and the pending flag across lifecycle steps.
 */
package com.mileren.apps.cim

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import avatar.AvatarUrlBuilder
import catalogue.CatalogueService
import com.mileren.apps.cim.cpd.R
import com.obvotec.mileren.mileren.Data.Application.ApplicationScope
import com.obvotec.mileren.mileren.Data.Catalogue.CatalogueItem
import de.hdodenhof.circleimageview.CircleImageView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class CimScreenTest : AppTest() {

    private fun openCimScreen(): ActivityController<SplashActivity> {
        // Storing the user before launch lets the start routing skip the dialog and open the
        // WebView screen.
        signIn("ann", "ann@example.com")
        return launch()
    }

    private val SplashActivity.webView: WebView
        get() = view(R.id.cpdWebView)

    private fun ssoParts(activity: SplashActivity): Pair<String, String> {
        // Robolectric keeps the last address loaded; removing the # turns a query that sat in the
        // fragment into a real query, so getQueryParameter can find sso.
        val url = Uri.parse(shadowOf(activity.webView).lastLoadedUrl.replace("#", ""))
        // The last path segment carries the hex signature and the sso parameter the Base64
        // message.
        return url.pathSegments.last() to url.getQueryParameter("sso")!!
    }

    @Test
    fun webViewLoadsTheSignedSingleSignOnLink() {
        val (hash, sso) = ssoParts(openCimScreen().get())

        // NO_WRAP matches an encoding without line breaks.
        val message = String(Base64.decode(sso, Base64.NO_WRAP))
        assertTrue(message, message.startsWith("user=ann&exp="))
        // The expiry is a UTC timestamp with literal T and Z; parsing it in UTC gives epoch
        // milliseconds to compare with now.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val ahead = format.parse(message.substringAfter("exp="))!!.time - System.currentTimeMillis()
        // The expiry is expected about five minutes ahead, that is 240000 to 300000 ms; for
        // example, expiry at now plus 300000 read 1200 ms later gives 298800, inside the range,
        // and the lower bound leaves room for seconds the format drops and slow runs.
        assertTrue("$ahead ms", ahead in 4 * 60_000L..5 * 60_000L)

        // Recomputes the signature with HMAC-SHA256 over the Base64 text itself, not the decoded
        // message, and compares it as lower-case hex.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("local-sso-key".toByteArray(), "HmacSHA256")) }
        assertEquals(mac.doFinal(sso.toByteArray()).joinToString("") { "%02x".format(it) }, hash)

        // With the default locale set to Arabic (Egypt), a locale-sensitive format could write
        // non-ASCII digits, which the [0-9] pattern below would reject.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        // A second launch in the same test, so the address is built under the new locale.
        val arabic = String(Base64.decode(ssoParts(openCimScreen().get()).second, Base64.NO_WRAP))
        assertTrue(arabic, arabic.matches(Regex("user=ann&exp=[0-9-]{10}T[0-9:]{8}Z")))
    }

    @Test
    fun withoutAnApiKeyTheHashIsEmpty() {
        // No apiKey, but the host is kept so an address is still built.
        app.setScope(ApplicationScope(null, "learning.example", true))

        // The expected last segment is the literal word hash: Uri drops empty path segments, so an
        // empty signature leaves the segment before it last.
        assertEquals("hash", ssoParts(openCimScreen().get()).first)
    }

    @Test
    fun finishedPageGetsTheStylesheet() {
        val webView = openCimScreen().get().webView
        // Robolectric renders no pages, so the test calls the client's callback directly.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://learning.example/")

        val css = app.assets.open("style.css").readBytes()
        // The stylesheet is expected inlined as Base64 and decoded in the page with window.atob;
        // Base64 has no quotes or newlines, so it cannot end the quoted script string early.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.atob('${Base64.encodeToString(css, Base64.NO_WRAP)}')"))
    }

    @Test
    fun toolbarTitleAndBackFollowThePage() {
        val activity = openCimScreen().get()
        val webView = activity.webView
        val toolbar = activity.view<Toolbar>(R.id.toolbar)
        // Back is allowed so the button has something to do; the shadow counts goBack calls.
        val shadow = shadowOf(webView).apply { setCanGoBack(true) }

        shadow.webChromeClient.onReceivedTitle(webView, "My learning")
        assertEquals("My learning", toolbar.title)
        // A title that is only an address is expected to give way to the fixed app title.
        shadow.webChromeClient.onReceivedTitle(webView, "https://learning.example/")
        assertEquals("CIM", toolbar.title)

        webView.loadUrl("https://learning.example/#/cpd/item/7")
        // Robolectric's loadUrl does not call the client, so the history callback is called by
        // hand with the new address.
        shadow.webViewClient.doUpdateVisitedHistory(webView, webView.url, false)
        // Alpha 255 means the back arrow is fully shown on an item page.
        assertEquals(255, toolbar.navigationIcon!!.alpha)
        val back = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single()
        back.performClick()
        assertEquals(1, shadow.goBackInvocations)

        webView.loadUrl("https://learning.example/#/cpd/home")
        shadow.webViewClient.doUpdateVisitedHistory(webView, webView.url, false)
        // On the home route the arrow is hidden with alpha 0, and the click below must not go
        // back: the count stays at one.
        assertEquals(0, toolbar.navigationIcon!!.alpha)
        back.performClick()
        assertEquals(1, shadow.goBackInvocations)
    }

    @Test
    fun newWindowOpensTheTouchedLinkInAViewer() {
        val webView = openCimScreen().get().webView
        // The hit test result tells the app what was touched; SRC_ANCHOR_TYPE carries the link's
        // address.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/doc"))

        // false means the WebView made no new window; the link goes to an outside viewer instead.
        assertFalse(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, Message()))
        // Reading the next started activity consumes it, so the null check below sees only new
        // starts.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/doc", started.dataString)

        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        // With no link under the touch, nothing is started.
        assertFalse(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, false, Message()))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * Records every array the chooser callback receives, so a test can count the answers.
     */
    private class Answers : ValueCallback<Array<Uri>> {
        val values = mutableListOf<List<Uri>>()
        override fun onReceiveValue(value: Array<Uri>) {
            values.add(value.toList())
        }
    }

    /** The WebView engine's part of FileChooserParams.parseResult, which Robolectric lacks. */
    private fun webViewEngineParsesChooserResults() {
        // Both types are hidden platform classes, so they are found by name and implemented with
        // dynamic proxies.
        val statics = Class.forName("android.webkit.WebViewFactoryProvider\$Statics")
        val engine = Class.forName("android.webkit.WebViewFactoryProvider")
        // Every call on this proxy is treated as a result parse: args[0] is the result code and
        // args[1] the intent, and it returns the intent's data as a one-element array only for
        // RESULT_OK, otherwise null.
        val parse = Proxy.newProxyInstance(statics.classLoader, arrayOf(statics)) { _, _, args ->
            (args[1] as Intent?)?.data?.takeIf { args[0] == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
        // Every method of the provider proxy returns the Statics proxy, which is all the parsing
        // here asks of it.
        val provider = Proxy.newProxyInstance(engine.classLoader, arrayOf(engine)) { _, _, _ -> parse }
        // Set into WebViewFactory's private static field, so the platform finds this provider
        // instead of loading an engine.
        WebView::class.java.classLoader.loadClass("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance")
            .apply { isAccessible = true }.set(null, provider)
    }

    @Test
    fun fileUploadAnswersTheChooserOnce() {
        webViewEngineParsesChooserResults()
        // A registered camera app makes the chooser offer a capture intent with an output file.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        )
        val activity = openCimScreen().get()
        val webView = activity.webView
        // Captures are expected to land in the app's external pictures directory.
        val photos = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // Runs one chooser round: opens it, checks the wrapped capture intent, optionally writes
        // the photo, delivers the result and returns every answer the callback got.
        fun choose(resultCode: Int, data: Intent?, takePhoto: Boolean = false, withCamera: Boolean = true): List<List<Uri>> {
            val answers = Answers()
            // true means the app took over the chooser and will answer the callback.
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, answers, null))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            val camera = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            // EXTRA_OUTPUT is expected only while a camera can handle the capture.
            assertEquals(withCamera, camera.hasExtra(MediaStore.EXTRA_OUTPUT))
            // Exactly one reserved file must exist; writing bytes into it plays the camera's part,
            // since no capture app runs.
            if (takePhoto) photos.listFiles()!!.single().writeBytes(byteArrayOf(1, 2, 3))
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            return answers.values
        }

        val photo = choose(Activity.RESULT_OK, null, takePhoto = true)
        // With a photo taken and no intent data, the answer is the file's own uri.
        assertEquals(listOf(listOf(Uri.fromFile(photos.listFiles()!!.single()))), photo)
        val picked = Uri.parse("content://media/external/images/1")
        // Picked media in the result data is answered as one uri, once.
        assertEquals(listOf(listOf(picked)), choose(Activity.RESULT_OK, Intent().setData(picked)))

        shadowOf(app.packageManager).removeResolveInfosForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera")
        assertEquals(listOf(listOf(picked)), choose(Activity.RESULT_OK, Intent().setData(picked), withCamera = false))
        // A cancelled chooser is still answered exactly once, with an empty list rather than null.
        assertEquals(listOf(emptyList<Uri>()), choose(Activity.RESULT_CANCELED, null, withCamera = false))
    }

    @Test
    fun skillsAnalysisOpensTheCatalogueItemOrLeavesItPending() {
        val controller = openCimScreen()
        // The menu lives on a second toolbar.
        val menu = controller.get().view<Toolbar>(R.id.menuToolbar).menu
        menu.performIdentifierAction(R.id.action_skills_analysis, 0)
        // With no catalogue entry, the item opens the default address in a viewer.
        assertEquals("https://learning.example/#/skills-analysis", shadowOf(app).nextStartedActivity.dataString)

        // A matching entry without a url makes ItemPresenter set the pending flag instead.
        app.catalogueService.setItems(listOf(CatalogueItem("skills-analysis", "Skills analysis", null)))
        menu.performIdentifierAction(R.id.action_skills_analysis, 0)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(controller.get().hasPendingItem())
        // Pause and resume alone keep the flag set.
        controller.pause().resume().pause().resume()
        assertTrue(controller.get().hasPendingItem())

        // A full stop and restart is expected to clear the flag and open the page in a viewer.
        controller.pause().stop().restart().start().resume()
        assertFalse(controller.get().hasPendingItem())
        assertEquals("https://learning.example/#/skills-analysis", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun avatarAndProfile() {
        // Spaces and capitals in the input must not change the hash.
        assertEquals(
            "https://www.gravatar.com/avatar/257c57037d384ae37ea27a07e8a01665?s=80",
            AvatarUrlBuilder().buildUrl(" Ann@Example.com ", 80)
        )

        val activity = openCimScreen().get()
        val avatar = activity.view<CircleImageView>(R.id.profileImage)
        avatar.performClick()
        val texts = dialogTexts(latestDialog()!!)
        // The profile dialog is expected to list both the user name and the email.
        assertTrue(texts.toString(), texts.containsAll(listOf("ann", "ann@example.com")))

        // Mode 0 is MODE_PRIVATE, and the file name matches RealmDB's, so this wipes the stored
        // user and config.
        app.getSharedPreferences("realm", 0).edit().clear().commit()
        (activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment as CimFragment)
            .loadProfileAvatar()
        // createdFromResId names the drawable the background was made from: the person icon once
        // no user is stored.
        assertEquals(R.drawable.ic_person_black_24dp, shadowOf(avatar.background).createdFromResId)
    }

    @Test
    fun loadingTheDataTellsEveryCatalogueListener() {
        val controller = openCimScreen()
        // After a restart exactly one listener is expected, not one per start.
        controller.pause().stop().restart().start().resume()
        // The list is private, so it is read by reflection.
        val listeners = CatalogueService::class.java.getDeclaredField("listeners").apply { isAccessible = true }
        assertEquals(1, (listeners.get(app.catalogueService) as List<*>).size)

        val activity = controller.get()
        var updates = 0
        app.catalogueService.addListener(object : CatalogueService.Listener {
            override fun onCatalogueUpdated() {
                updates++
            }
        })

        // A fresh load replaces the catalogue, which must reach the new listener exactly once.
        activity.dataLoader().load()
        assertEquals(1, updates)
    }
}
