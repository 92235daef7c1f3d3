// Stand-in for WorkManager's wake-lock helper, which the served WorkManager keeps internal.
package work.sync

import android.content.Context
import android.os.PowerManager

/** A new partial wake lock tagged with [tag]. */
fun newWakeLock(context: Context, tag: String): PowerManager.WakeLock =
    (context.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WorkManager: $tag")
