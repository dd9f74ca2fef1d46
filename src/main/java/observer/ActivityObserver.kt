/*
 * Built from an Activity; declares no members, so it keeps no state.
 */
package observer

import android.app.Activity

class ActivityObserver(@Suppress("UNUSED_PARAMETER") activity: Activity)
