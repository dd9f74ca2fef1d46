/*
 * Application object that owns process-wide state. onCreate initialises Realm, creates
 * notification channels on Android O and later, builds the profile, download, cache and catalogue
 * services, and installs a Picasso singleton backed by a 200 MB OkHttp disk cache. Scope, theme
 * and biometric flags are persisted in SharedPreferences and mirrored in fields, and the load
 * methods read storage only while the field is null. realmDB and the services are lateinit, so the
 * services, signInResponse and userProfile getters must run after onCreate.
 */
package com.obvotec.mileren.mileren

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import appcache.AppCache
import cache.StateCacheService
import cache.StatementCacheService
import catalogue.CatalogueService
import com.obvotec.mileren.mileren.MilerenService.UserProfileService
import com.obvotec.mileren.mileren.Data.Application.ApplicationConfig
import com.obvotec.mileren.mileren.Data.Application.ApplicationScope
import com.obvotec.mileren.mileren.Data.Application.ApplicationService
import com.obvotec.mileren.mileren.Data.Application.ApplicationTheme
import com.obvotec.mileren.mileren.Data.User.UserProfile
import com.obvotec.mileren.mileren.LoginFlow.Register.Field
import com.obvotec.mileren.mileren.services.AuthenticatorService.SignInResponse
import com.google.gson.Gson
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import download.DownloadManager
import e3.b_2
import io.realm.Realm
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import java.util.concurrent.TimeUnit

class MilerenApplication : Application() {

    var token: String? = null
    /**
     * Cached config, filled on the first successful getConfig call or by setConfig.
     */
    private var config: ApplicationConfig? = null
    lateinit var userProfileService: UserProfileService
    lateinit var downloadManager: DownloadManager
    lateinit var statementCacheService: StatementCacheService
    lateinit var stateCacheService: StateCacheService
    lateinit var catalogueService: CatalogueService

    var locked = false

    /**
     * In-memory scope, set by setScope or loadScope; getScope and isBiometricEnabled read only
     * this field.
     */
    private var scope: ApplicationScope? = null


    var registrationField: Field? = null


    /**
     * Queries realmDB on every access, which is why findService reads it once into a local.
     */
    val services: List<ApplicationService>
        get() {
            return realmDB.getServices()
        }

    var appTheme: ApplicationTheme? = null
        private set

    fun setScope(applicationScope: ApplicationScope) {
        val pref = getSharedPreferences("scope", Context.MODE_PRIVATE)
        val gson = Gson()
        // commit writes synchronously on the calling thread; its result is ignored and the field
        // is updated either way.
        pref.edit().putString("scope", gson.toJson(applicationScope)).commit()
        this.scope = applicationScope
    }

    fun loadTheme(): ApplicationTheme? {
        // When nothing is stored, Gson returns null for the empty default, so appTheme stays null
        // and the preference is read again on the next call; loadScope behaves the same way.
        if (appTheme == null) {
            val pref = getSharedPreferences("theme", Context.MODE_PRIVATE)
            val json = pref.getString("THEME", "")
            val gson = Gson()
            appTheme = gson.fromJson(json, ApplicationTheme::class.java)
        }

        return appTheme
    }

    fun getConfig(): ApplicationConfig? {
        if (config == null) {
            // A fresh RealmDB is created here instead of using the realmDB property. A null result
            // is not cached, so each call repeats the query until a config exists.
            val realmDB = RealmDB(applicationContext)
            config = realmDB.getConfig()
        }
        return config
    }

    fun getAppName(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        // labelRes is 0 when the label holds no resource id, so the manifest's literal label is
        // used; otherwise the resource is resolved through the given context.
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
    }

    fun loadScope(): ApplicationScope? {
        if (scope == null) {
            val pref = getSharedPreferences("scope", Context.MODE_PRIVATE)
            val json = pref.getString("scope", "")
            val gson = Gson()
            scope = gson.fromJson(json, ApplicationScope::class.java)
        }

        return scope
    }

    fun getScope(): ApplicationScope? {
        return scope
    }

    fun setBiometricEnabled(enabled: Boolean) {
        val pref = getSharedPreferences("biometric", Context.MODE_PRIVATE)
        pref.edit().putBoolean("biometric", enabled).commit()
    }

    fun isBiometricEnabled(): Boolean {
        // A loaded scope with showBio false turns biometrics off regardless of the stored flag.
        // With no scope in memory, the stored flag alone decides, defaulting to false.
        if (scope != null && !scope!!.showBio) {
            return false
        }

        val pref = getSharedPreferences("biometric", Context.MODE_PRIVATE)
        return pref.getBoolean("biometric", false)
    }

    fun setBiometricAsked(asked: Boolean) {
        val pref = getSharedPreferences("biometric", Context.MODE_PRIVATE)
        // Uses the same preferences file as the enabled flag but a separate key, so the two flags
        // change independently.
        pref.edit().putBoolean("asked", asked).commit()
    }

    fun isBiometricAsked(): Boolean {
        val pref = getSharedPreferences("biometric", Context.MODE_PRIVATE)
        return pref.getBoolean("asked", false)
    }

    val defaultStrings: HashMap<String, String>  = HashMap<String, String>()
    val overrideStrings: HashMap<String, String>  = HashMap<String, String>()

    /**
     * Assigning an empty map fills that same map with defaultStrings. A non-empty map is kept as
     * given, without merging in defaults. Every key is then printed to standard output.
     */
    var translations: HashMap<String, String> = HashMap<String, String>()
        set(transMap) {
            field = transMap
            if (translations .size <= 0) {
                translations.putAll(defaultStrings)
            }
            println("*************************")
            for (key in translations.keys) {
                println("\"$key\" = \"$key\";")
            }
            println("*************************")
        }

    fun findService(service: String): ApplicationService? {

        val list = services

        for (i in list.indices) {
            // Returns the first service whose name matches, or null if none does.
            if (list[i].serviceName == service) {
                return list[i]
            }
        }

        return null
    }

    private fun initPicasso() {
        val httpCacheDirectory = cacheDir
        // 200 × 1024 × 1024 = 209,715,200 bytes, stored under the app's cache directory.
        val cacheSize = 200 * 1024 * 1024   // 200 MB
        val okHttpClient = OkHttpClient()
            .newBuilder()
            .addNetworkInterceptor(CacheControlInterceptor())
            .cache(Cache(httpCacheDirectory, cacheSize.toLong()))
            .build()
        // setSingletonInstance fails if a Picasso singleton already exists, so this must run
        // before any code obtains the default instance; onCreate calls it once per process.
        Picasso.setSingletonInstance(
            Picasso.Builder(this).downloader(OkHttp3Downloader(okHttpClient)).build()
        )
    }

    fun setTheme(theme: ApplicationTheme) {
        val gson = Gson()
        val pref = getSharedPreferences("theme", Context.MODE_PRIVATE)
        pref.edit().putString("THEME", gson.toJson(theme)).commit()
        this.appTheme = theme
    }

    val signInResponse: SignInResponse?
        get() {
            return userProfileService.getUserFromRealm()
        }

    val userProfile: UserProfile?
        get() {
            return userProfileService.getUserProfileFromRealm()
        }

    lateinit var realmDB: RealmDB
    private lateinit var appCache: AppCache

    /**
     * Registered as a network interceptor, so the rewritten headers are what the OkHttp cache sees
     * when it decides whether to store a response.
     */
    internal class CacheControlInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val response = chain.proceed(chain.request())
            val url = response.request().url()
            val cacheControl: CacheControl
            // Matches when the first path segment is media-server or the encoded path contains
            // cm-media-store anywhere. For example, /media-server/a.jpg gets max-age=604800 (seven
            // days in seconds), while /api/items is returned untouched.
            if (url.pathSegments().size >= 1 && (url.pathSegments()[0] == "media-server" || url.encodedPath().indexOf("cm-media-store") != -1)) {
                cacheControl = CacheControl.Builder()
                    .maxAge(7, TimeUnit.DAYS)
                    .build()
                return response.newBuilder()
                    .removeHeader("Pragma")
                    .removeHeader("Cache-Control")
                    .header("Cache-Control", cacheControl.toString())
                    .build()
            }
            return response
        }

    }

    override fun onCreate() {
        super.onCreate()
        // Realm is initialised before initRealm creates the RealmDB.
        Realm.init(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //NotificationChannel for notifications
            createNotificationChannels()
            createMediaChannel()
        }
        b_2.a_2().b(true).a(this, resources.getString(R.string.sdk_key))


        // realmDB is assigned here, before the services are built; the services getter and
        // setConfig throw if used before this point.
        initRealm()
        userProfileService = UserProfileService(this)
        downloadManager = DownloadManager(this)
        statementCacheService = StatementCacheService(this)
        stateCacheService = StateCacheService(this)
        catalogueService= CatalogueService(this)
        initPicasso()

        defaultStrings.put("search-empty", "No results found. Please change your query and try again.")
        defaultStrings.put("login-disclaimer", "By proceeding you acknowledge that you have read and agree to the documents listed above")
        defaultStrings.put("password-complexity", "Password should be 8 characters including a number, an uppercase letter, lowercase letter and at least one special character")
        defaultStrings.put("welcome-getting-started-empty", "No Getting Started content is currently available. Please check back later.")
        appCache = AppCache(this)
    }

    fun setConfig(config: ApplicationConfig) {
        // Persisted to Realm first, then cached so getConfig returns it without another query.
        realmDB.saveConfig(config)
        this.config = config
    }

    private fun createMediaChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.media_channel_name)
            val description = getString(R.string.media_channel_description)
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel("exoplayer-notifications", name, importance)
            channel.description = description
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = getSystemService(
                NotificationManager::class.java
            )
            notificationManager.createNotificationChannel(channel)
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun createNotificationChannels() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val id = getResources().getString(R.string.notification_channel_prefix)
        val notificationId = "${id}_channel_id"

        //Notification channel
        val name: CharSequence = getString(R.string.notifications)
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(notificationId, name, importance)
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.enableVibration(true)
        // Android reads this as alternating off and on durations in milliseconds, starting with a
        // 100 ms pause followed by 200 ms of vibration.
        channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        channel.setShowBadge(false)
        notificationManager.createNotificationChannel(channel)
    }

    fun initRealm() {
        realmDB = RealmDB(applicationContext)
    }
}
