// Stand-in for WorkManager internals that no registry serves under these names: the foreground
// updater and the wake-lock helper.
package work.sync

import android.content.Context
import android.os.PowerManager
import g2.g_2
import o2.WorkSpecs

/** The foreground updater: [b] the processor, [c] the spec lookup. */
class m_2(@JvmField val b: g_2, @JvmField val c: WorkSpecs)

object h_2 {
    /** A new partial wake lock tagged with [tag]. */
    @JvmStatic
    fun a(context: Context, tag: String): PowerManager.WakeLock =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WorkManager: $tag")
}
