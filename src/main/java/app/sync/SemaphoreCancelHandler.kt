/*
 * A cancellation callback for a semaphore waiter that always calls resume(null) on the owner; for
 * any kind other than 0, it first clears the owner's field through SemaphoreImpl.updater.
 */
package app.sync

import kotlin.jvm.internal.Lambda

class SemaphoreCancelHandler(
    owner: SemaphoreImpl,
    cancelHandler: SemaphoreAndMutexWaiterBase<*>,
    kind: Int,
) : Lambda<Unit>(1), Function1<Throwable?, Unit> {

    private val kind = kind
    private val owner = owner

    override fun invoke(cause: Throwable?) {
        when (kind) {
            0 -> {
                owner.resume(null)
            }

            else -> {
                // The field is cleared before resume, so resume sees it as empty.
                SemaphoreImpl.updater.set(owner, null)
                owner.resume(null)
            }
        }
    }
}
