/*
 * Built from an Activity; declares no members, so it keeps no state.
 */
package delegate

import android.app.Activity

class ScreenDelegate(@Suppress("UNUSED_PARAMETER") activity: Activity)
