/*
 * Hosts a WebView that opens a web learning portal with a signed single-sign-on link for the
 * current user, alongside a toolbar and a profile avatar. onViewCreated configures the WebView and
 * wires its clients, then loadCimPage builds the link: it base64-encodes the user name with a
 * five-minute expiry and signs that text with HMAC-SHA256. File inputs on the page go through
 * onShowFileChooser, which keeps the WebView's callback and a camera file path in fields that
 * onActivityResult reads and then clears. The skills-analysis menu entry stores the item it opens
 * in pendingItem, and onResume refreshes and reopens that item when the activity reports it as
 * pending.
 */
package com.mileren.apps.cim

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.content.Intent

import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import avatar.AvatarUrlBuilder

import com.mileren.apps.cim.cpd.R
import com.obvotec.mileren.mileren.MilerenApplication
import com.obvotec.mileren.mileren.BaseActivity
import com.obvotec.mileren.mileren.Data.Catalogue.CatalogueItem
import com.google.android.gms.common.util.Hex
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class CimFragment : Fragment() {
    /**
     * Absolute path of the last camera target made by createImageFile; onActivityResult reads it
     * and then sets it back to null.
     */
    private var photoPath: String? = null
    /**
     * Callback the WebView passed to onShowFileChooser; because that method returns true, the
     * fragment must answer it, and onActivityResult does so with a photo, a parsed result or an
     * empty array before clearing it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set by openSkillsAnalysis and dereferenced with !! in onResume, so a pending flag on the
     * activity with no stored item would throw there.
     */
    private var pendingItem: CatalogueItem? = null
    /**
     * Added in onStart and removed in onStop, so it is registered with the catalogue service only
     * while the fragment is started.
     */
    private val catalogueListener = CatalogueListener()

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The timestamp gives names like JPEG_<date>_<time>_, and createTempFile appends a unique
        // suffix, so two captures in the same second still get distinct files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        // This is null when external storage is unavailable, and createTempFile then falls back to
        // the default temporary directory.
        val storageDir = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir).apply {
            // Stored so that onActivityResult can find the file the camera app was told to write.
            photoPath = absolutePath
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cim, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The cast throws ClassCastException if any other activity hosts this fragment.
        val activity = requireActivity() as SplashActivity
        if (activity.hasPendingItem()) {
            activity.setHasPendingItem(false)
            // Refreshes the item before reopening it, then clears it unless it is still pending,
            // so an opened item is not reopened on the next resume.
            pendingItem!!.refresh(activity.milerenApplication)
            activity.itemPresenter.openItem(pendingItem!!, false)
            if (!activity.hasPendingItem()) pendingItem = null
        }
    }

    override fun onStart() {
        super.onStart()

        (requireActivity() as BaseActivity).milerenApplication.catalogueService.addListener(catalogueListener)
    }

    override fun onStop() {
        super.onStop()

        (requireActivity() as BaseActivity).milerenApplication.catalogueService.removeListener(catalogueListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setSupportMultipleWindows(true) routes window.open and target=_blank links to
        // onCreateWindow; built-in zoom keeps pinch zoom while hiding the on-screen zoom buttons.
        requireView().findViewById<WebView>(R.id.cpdWebView).settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            saveFormData = false
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = true
            setSupportMultipleWindows(true)
        }

        requireView().findViewById<WebView>(R.id.cpdWebView).settings.domStorageEnabled = true

        // Compatibility mode lets an HTTPS page load some insecure subresources, such as images,
        // instead of blocking all of them.
        requireView().findViewById<WebView>(R.id.cpdWebView).settings.mixedContentMode =
                WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        requireView().findViewById<WebView>(R.id.cpdWebView).webChromeClient =
                object : WebChromeClient() {
                    override fun onReceivedTitle(view: WebView?, title: String?) {
                        super.onReceivedTitle(view, title)

                        // The fragment's view may already be gone when the page reports its title
                        val toolbar = this@CimFragment.view?.findViewById<Toolbar>(R.id.toolbar)
                        if (toolbar != null && !isDetached && title != null) {
                            // A title containing "http", such as a raw URL, is replaced with the
                            // app name so the toolbar does not show an address.
                            if (title.contains("http")) {
                                toolbar.title = getString(R.string.app_name)
                            } else {
                                toolbar.title = title
                            }
                        }
                    }

                    override fun onCreateWindow(
                        view: WebView,
                        isDialog: Boolean,
                        isUserGesture: Boolean,
                        resultMsg: Message
                    ): Boolean {
                        // The link under the touch point is opened in an external viewer; with no
                        // link there, nothing opens. Returning false means no new WebView window is
                        // created and resultMsg is never sent.
                        val result = view.hitTestResult
                        val data = result.extra ?: return false
                        val context: Context = view.context
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
                        context.startActivity(browserIntent)
                        return false
                    }

                    override fun onShowFileChooser(
                            webView: WebView?,
                            filePathCallback: ValueCallback<Array<Uri>>?,
                            fileChooserParams: FileChooserParams?
                    ): Boolean {
                        fileCallback = filePathCallback

                        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                        contentSelectionIntent.type = "*/*"

                        var photoFile: File? = null
                        val takePictureIntent =
                                Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        // EXTRA_OUTPUT is added only when a camera app exists and its file could
                        // be created; otherwise the intent is still offered, and photoPath keeps
                        // whatever value it had.
                        if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
                            photoFile = try {
                                createImageFile()
                            } catch (ex: IOException) {
                                null
                            }

                            if (photoFile != null) {
                                val photoURI: Uri = FileProvider.getUriForFile(
                                        context!!, "com.mileren.apps.cim.cpd.fileprovider",
                                        photoFile
                                )
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                            }
                        }

                        // This second capture intent has no output file, so its photo can only
                        // come back through the result data that parseResult reads.
                        val imageCaptureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        imageCaptureIntent.type = "image/*"

                        val intentArray = arrayOf(
                                imageCaptureIntent,
                                contentSelectionIntent
                        )

                        // takePictureIntent is the chooser's main target, and
                        // EXTRA_INITIAL_INTENTS adds the extra capture intent and the any-type
                        // content picker as further choices.
                        val chooserIntent = Intent.createChooser(
                                takePictureIntent,
                                getString(R.string.please_choose_item_to_attach)
                        )
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                        // Request code 100 is the value onActivityResult checks before handing a
                        // selection back to fileCallback.
                        startActivityForResult(chooserIntent, 100)

                        return true
                    }
                }

        requireView().findViewById<WebView>(R.id.cpdWebView).webViewClient =
                object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        super.onPageFinished(view, url)

                        if (!isDetached) {
                            // The CSS is passed as Base64 because that alphabet has no quotes or
                            // newlines, so it fits safely in the single-quoted JavaScript literal
                            // that atob decodes in the page.
                            val styleBytes = readAssetBytes("style.css")
                            if (styleBytes != null) {
                                val styleAsBase64 = Base64.encodeToString(styleBytes, Base64.NO_WRAP)
                                // The page can finish loading after the fragment's view has been
                                // destroyed, and requireView would then throw.
                                if (this@CimFragment.view?.findViewById<WebView>(R.id.cpdWebView) != null) {
                                    requireView().findViewById<WebView>(R.id.cpdWebView).evaluateJavascript(
                                            "var parent = document.getElementsByTagName('head').item(0);" +
                                                    "var style = document.createElement('style');" +
                                                    "style.type = 'text/css';" +
                                                    "style.innerHTML = window.atob('$styleAsBase64');" +
                                                    "parent.appendChild(style)",
                                            null
                                    )
                                }
                            }
                        }
                    }

                    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                        super.doUpdateVisitedHistory(view, url, isReload)

                        val toolbar = this@CimFragment.view?.findViewById<Toolbar>(R.id.toolbar)
                        toolbar?.let {
                            // On "/cpd/item" pages the navigation icon is white and opaque;
                            // elsewhere alpha 0 hides it, which matches goBackIfItemPage acting
                            // only on those pages.
                            if (url?.contains("/cpd/item") == true) {
                                it.navigationIcon?.setTint(Color.WHITE)
                                it.navigationIcon?.alpha = 255
                            } else {
                                it.navigationIcon?.setTint(Color.LTGRAY)
                                it.navigationIcon?.alpha = 0
                            }
                        }
                    }
                }

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            goBackIfItemPage()
        }

        // Unknown menu ids return false, so the click is not reported as handled.
        requireView().findViewById<Toolbar>(R.id.menuToolbar).setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_skills_analysis -> openSkillsAnalysis()
                else -> false
            }
        }

        requireView().findViewById<CircleImageView>(R.id.profileImage).setOnClickListener {
            (requireActivity() as BaseActivity).navigator.showProfile()
        }

        loadCimPage()

        loadProfileAvatar()
    }

    private fun openSkillsAnalysis(): Boolean {
        (requireActivity() as SplashActivity).also { splashActivity ->
            val application = splashActivity.milerenApplication
            val presenter = splashActivity.itemPresenter

            // If the resource id matches no catalogue item, nothing opens and pendingItem keeps
            // its previous value.
            application
                    .catalogueService.findItem(
                            getString(R.string.skills_analysis_id)
                    )?.let { item ->
                        pendingItem = item

                        presenter.openItem(item, false)
                    }
        }

        // Returns true even when no item was found, so the menu click always counts as handled.
        return true
    }

    @Suppress("SameParameterValue")
    private fun hmacSha256Hex(data: String, key: String): String {
        return try {
            val sha256Hmac = Mac.getInstance("HmacSHA256")
            val secretKey = SecretKeySpec(key.toByteArray(Charset.forName("UTF-8")), "HmacSHA256")
            sha256Hmac.init(secretKey)
            Hex.bytesToStringUppercase(sha256Hmac.doFinal(data.toByteArray(Charset.forName("UTF-8")))).lowercase()
        } catch (e: Exception) {
            println("Error")
            ""
        }
    }

    private fun base64Encode(text: String): String {
        // toByteArray() uses the platform default charset, which is UTF-8 on Android, so this
        // matches the UTF-8 bytes that the HMAC signs.
        return Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Formats the current time plus five minutes in UTC as yyyy-MM-dd'T'HH:mm:ss'Z', with
     * Locale.US so the digits are not localised.
     */
    private fun expiryTimestamp(): String {
        val timeZone = TimeZone.getTimeZone("UTC")
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        dateFormat.timeZone = timeZone

        val date = Date()
        // The deprecated minutes setter normalises overflow, so 10:58:30 becomes 11:03:30 rather
        // than an invalid minute.
        date.minutes = date.minutes + 5

        return dateFormat.format(date)
    }

    /**
     * The buffer size comes from available(), and a single read fills it; requireActivity throws
     * IllegalStateException when the fragment is detached, which turns into a null result.
     */
    fun readAssetBytes(file: String): ByteArray? {
        return try {
            val inputStream = requireActivity().assets.open(file)
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            buffer
        } catch (e: IllegalStateException) {
            Log.w("CimFragment", "Unable to read assets", e)
            null
        }
    }

    fun goBackIfItemPage() {
        // Only item pages step back in WebView history, matching the navigation icon that
        // doUpdateVisitedHistory makes visible.
        if (
            requireView().findViewById<WebView>(R.id.cpdWebView)
                .url!!
                .contains("/cpd/item")
        ) {
            requireView().findViewById<WebView>(R.id.cpdWebView).goBack()
        }
    }

    fun loadCimPage() {
        // The expiry is fixed before signing, so the exp value inside the message and the one the
        // hash covers are the same.
        val dateTime = expiryTimestamp()

        (activity?.application as MilerenApplication)
            .run {
                val apiKey = loadScope()?.apiKey
                val host = loadScope()?.host

                // For example, user=alex&exp=<timestamp> is Base64-encoded to form both the sso
                // query value and the input to the HMAC.
                val message =
                    "user=${userProfileService.userFromRealm.userName}&exp=$dateTime"
                val base64 = base64Encode(message)

                // The HMAC is computed over the Base64 text, not the raw message; without an API
                // key the hash path segment is empty.
                val hash = if (apiKey != null) hmacSha256Hex(base64, apiKey) else ""
                val url =
                    "https://learning.example/" +
                            "#/access/sso/callback/hash/$hash?sso=$base64"

                requireView().findViewById<WebView>(R.id.cpdWebView).loadUrl(url)
            }
    }

    fun loadProfileAvatar() {
        (activity?.application as MilerenApplication).run {
            if (userProfileService.isSignedIn) {
                val email = userProfileService.userProfileFromRealm!!.email
                val avatarHelper = AvatarUrlBuilder()

                // The avatar size is taken from the image view's current height.
                val avatarUrl =
                        avatarHelper.buildUrl(email, requireView().findViewById<CircleImageView>(R.id.profileImage).height)

                Picasso
                        .get()
                        .load(avatarUrl)
                        .fit()
                        .centerCrop()
                        .into(requireView().findViewById<CircleImageView>(R.id.profileImage))
            } else {
                // Signed-out users get a placeholder set as the view's background rather than its
                // image.
                requireView().findViewById<CircleImageView>(R.id.profileImage).setBackgroundResource(
                        R.drawable.ic_person_black_24dp
                )
            }
        }
    }

    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result for request 100 is delivered here; anything else falls through
        // to the empty-selection answer below.
        if (resultCode == Activity.RESULT_OK &&
                requestCode == 100) {
            if (fileCallback == null)
                return

            // photoPath is null when no camera app was offered or its file couldn't be created
            val photoFile = photoPath?.let { File(it) }

            // createImageFile leaves an empty file on disk, so a nonzero length shows that the
            // camera actually wrote to it. If the user chose the content picker or the other
            // capture option, the file stays empty and parseResult reads the returned data
            // instead.
            if (photoFile != null && photoFile.exists() &&
                    photoFile.length() > 0
            ) {
                if (fileCallback != null) {
                    if (fileCallback != null) {
                        fileCallback!!.onReceiveValue(
                            arrayOf(Uri.fromFile(photoFile))
                        )
                    }
                }
            } else {
                if (fileCallback != null)
                    fileCallback!!.onReceiveValue(
                        WebChromeClient.FileChooserParams
                            .parseResult(resultCode, data))
            }

            // Clearing both fields keeps a later chooser from reusing this photo path or answering
            // a callback that was already used.
            photoPath = null
            fileCallback = null
        }

        // Any chooser that is still waiting gets an empty selection
        if (fileCallback != null) {
            // This branch also covers a cancelled chooser, because RESULT_CANCELED skips the block
            // above; answering with an empty array keeps the WebView from waiting for a selection.
            fileCallback!!.onReceiveValue(arrayOf())
            fileCallback = null
        }
    }
}
