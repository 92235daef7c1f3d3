// Stand-in for WorkManager internals that no registry serves under these names: the foreground
// info and the logger.
package f2

import android.app.Notification
import android.util.Log

/** Foreground info: [a] the notification id, [b] the service type, [c] the notification. */
class o_2(@JvmField val a: Int, @JvmField val b: Int, @JvmField val c: Notification)

/** The logger; [e] gives the shared one. */
class z_2 private constructor() {
    /** Logs a debug message. */
    fun f(tag: String, message: String) {
        Log.d(tag, message)
    }

    companion object {
        private val logger = z_2()

        @JvmStatic
        fun e() = logger
    }
}
