// Stand-in for a support-library helper that no registry serves under this name.
package E

import android.content.Context
import android.content.Intent

object d_2 {
    /** Starts a foreground service. */
    @JvmStatic
    fun b(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
