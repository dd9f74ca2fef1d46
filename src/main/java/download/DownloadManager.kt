/*
 * Built from the MilerenApplication; declares no members, so it keeps no state.
 */
package download

import com.obvotec.mileren.mileren.MilerenApplication

class DownloadManager(@Suppress("UNUSED_PARAMETER") app: MilerenApplication)
