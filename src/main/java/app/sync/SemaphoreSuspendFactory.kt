/*
 * A three-argument factory that wraps the second argument in a SemaphoreSuspension tied to this
 * semaphore; a non-null first argument throws ClassCastException.
 */
package app.sync

import app.coroutines.SemaphoreSuspension
import kotlin.jvm.internal.Lambda

class SemaphoreSuspendFactory(
    private val semaphore: SemaphoreImpl,
) : Lambda<Any?>(3), Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(
        instance: Any?,
        value: Any?,
        extra: Any?,
    ): Any? {
        if (instance != null) throw ClassCastException()
        return SemaphoreSuspension(1, semaphore, value)
    }
}
