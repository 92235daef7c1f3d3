package app.coroutines

import app.sync.SemaphoreImpl

/** A suspension on [semaphore] that carries [value]. */
class SemaphoreSuspension(@JvmField val kind: Int, @JvmField val semaphore: SemaphoreImpl, @JvmField val value: Any?)
