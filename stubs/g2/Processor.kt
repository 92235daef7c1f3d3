// Stand-in for WorkManager internals that no registry serves under these names: the processor
// that runs workers, and a running worker.
package g2

import android.content.Context
import android.os.PowerManager
import o2.o_2

/** A running worker and [a] its spec. */
class V_2(@JvmField val a: o_2)

/**
 * The processor: [b] its context, [k] its lock, [g] the running workers and [f] those in the
 * foreground by spec id, [a] the wake lock held while any worker runs in the foreground.
 */
class g_2(@JvmField val b: Context) {
    @JvmField val k = Any()
    @JvmField val g = HashMap<String, V_2>()
    @JvmField val f = HashMap<String, V_2>()
    @JvmField var a: PowerManager.WakeLock? = null

    companion object {
        /** The log tag. */
        const val l = "Processor"
    }
}
