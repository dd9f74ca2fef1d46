/*
 * Groups the start-up calls a BaseActivity makes on its application into two steps: prepare()
 * restores saved settings and start() resets the translations.
 */
package startup

import com.obvotec.mileren.mileren.BaseActivity

class StartupController(private val activity: BaseActivity) {

    /**
     * Restores the saved scope and theme.
     */
    fun prepare() {
        activity.milerenApp().loadScope()
        activity.milerenApp().loadTheme()
    }

    /**
     * Assigning an empty map fills the translations with the default strings.
     */
    fun start() {
        activity.milerenApp().translations = HashMap()
    }
}
