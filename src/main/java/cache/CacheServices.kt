/*
 * Two classes built from the MilerenApplication; neither declares members or keeps state.
 */
package cache

import com.obvotec.mileren.mileren.MilerenApplication

class StateCacheService(@Suppress("UNUSED_PARAMETER") app: MilerenApplication)

class StatementCacheService(@Suppress("UNUSED_PARAMETER") app: MilerenApplication)
