// Stand-in for WorkManager's Processor, the part that runs workers: the served class keeps these
// fields private.
package work.sync

import android.content.Context
import android.os.PowerManager
import androidx.work.impl.WorkerWrapper

/** The running workers by spec id, and the wake lock held while any of them runs in the foreground. */
class Processor(@JvmField val appContext: Context) {
    @JvmField val lock = Any()
    @JvmField val enqueuedWorkMap = HashMap<String, WorkerWrapper>()
    @JvmField val foregroundWorkMap = HashMap<String, WorkerWrapper>()
    /**
     * Nothing here takes or releases it, unlike WorkManager's Processor.
     */
    @JvmField var foregroundLock: PowerManager.WakeLock? = null

    companion object {
        const val TAG = "Processor"
    }
}
