/*
 * Base for the app's activities: it hands out helper objects bound to itself and keeps a little
 * per-activity state. Navigator and ItemPresenter are made lazily, once per activity, while
 * loginFlow() and dataLoader() build a fresh object on every call. The pending-item flag is set by
 * ItemPresenter when an item has no url and read back through hasPendingItem(). navigateOnStart()
 * does nothing here; subclasses override it, and DataLoader and SignInFlow call it after their
 * work.
 */
package com.obvotec.mileren.mileren

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import com.obvotec.mileren.mileren.Data.User.UserProfile
import com.obvotec.mileren.mileren.LoginFlow.SignInFlow
import delegate.ScreenDelegate
import observer.ActivityObserver

open class BaseActivity : AppCompatActivity() {
    /**
     * Null until a subclass assigns it; tests read its current destination to see where routing
     * went.
     */
    var navController: NavController? = null
    val navigator by lazy { Navigator(this) }
    val itemPresenter by lazy { ItemPresenter(this) }

    /**
     * Not saved with the instance state, so every new activity object starts with false.
     */
    private var pendingItem = false
    private var activityObserver: ActivityObserver? = null
    private var screenDelegate: ScreenDelegate? = null

    /**
     * A plain cast, so it throws ClassCastException if the manifest names another application
     * class.
     */
    val milerenApplication: MilerenApplication
        get() = application as MilerenApplication

    fun milerenApp(): MilerenApplication = milerenApplication

    /**
     * Routes the user once the data is loaded; DataLoader and the sign-in flow call it.
     */
    open fun navigateOnStart() {
    }

    fun hasPendingItem(): Boolean = pendingItem

    fun setHasPendingItem(pending: Boolean) {
        pendingItem = pending
    }

    fun setActivityObserver(observer: ActivityObserver) {
        activityObserver = observer
    }

    fun setScreenDelegate(delegate: ScreenDelegate) {
        screenDelegate = delegate
    }

    fun loginFlow(): SignInFlow = SignInFlow(this)

    fun dataLoader(): DataLoader = DataLoader(this)

    /**
     * The activity's title shows who is signed in.
     */
    fun applyUserProfile(userProfile: UserProfile, activity: Activity) {
        activity.title = userProfile.email
    }
}
