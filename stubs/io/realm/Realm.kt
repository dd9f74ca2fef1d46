// Stand-in for Realm: its native engine can't load on the JVM. The app keeps its data through
// RealmDB instead; init only stands where the app starts Realm.
package io.realm

import android.content.Context

object Realm {
    /**
     * Empty here; Realm's init loads its native engine.
     */
    @Suppress("UNUSED_PARAMETER")
    fun init(context: Context) {
    }
}
