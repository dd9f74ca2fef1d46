/*
 * Built from the MilerenApplication; declares no members, so it keeps no state.
 */
package appcache

import com.obvotec.mileren.mileren.MilerenApplication

class AppCache(@Suppress("UNUSED_PARAMETER") app: MilerenApplication)
