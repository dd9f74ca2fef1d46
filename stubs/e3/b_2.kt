// Stand-in for the third-party SDK that MilerenApplication starts: only the members it calls.
// It keeps what it was given and does nothing else.
package e3

import android.content.Context

@Suppress("ClassName")
class b_2 private constructor() {
    private var enabled = false
    private var context: Context? = null
    private var key: String? = null

    fun b(enabled: Boolean): b_2 {
        this.enabled = enabled
        return this
    }

    fun a(context: Context, key: String) {
        this.context = context
        this.key = key
    }

    companion object {
        private val instance = b_2()

        fun a_2(): b_2 = instance
    }
}
