package app.sync

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/** Owner class of the createSegment reference. */
object SemaphoreKt

class SemaphoreSegment(@JvmField val id: Long, @JvmField val prev: SemaphoreSegment?, @JvmField val pointers: Int)

open class SemaphoreAndMutexWaiterBase<T>

class SemaphoreImpl(permits: Int) {
    /** The holder of the semaphore, if any. */
    @Volatile
    @JvmField
    var owner: Any? = null
    private val permits = AtomicInteger(permits)

    val availablePermits: Int get() = permits.get()

    /** Gives a permit back. */
    fun resume(owner: Any?) {
        permits.incrementAndGet()
    }

    companion object {
        val updater: AtomicReferenceFieldUpdater<SemaphoreImpl, Any> =
            AtomicReferenceFieldUpdater.newUpdater(SemaphoreImpl::class.java, Any::class.java, "owner")
    }
}
