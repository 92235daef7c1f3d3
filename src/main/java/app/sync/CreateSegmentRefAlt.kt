/*
 * A function-reference object that builds a SemaphoreSegment from a Long id and a preceding
 * segment, matching the (Long, SemaphoreSegment?) factory shape.
 */
package app.sync

import kotlin.jvm.internal.FunctionReferenceImpl

class CreateSegmentRefAlt(
    arity: Int,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(arity, owner, name, signature, flags), Function2<Long, SemaphoreSegment?, Any?> {

    companion object {
        /**
         * One shared instance; invoke does not read these fields.
         */
        val instance = CreateSegmentRefAlt(
            arity = 2,
            owner = SemaphoreKt::class.java,
            name = "createSegment",
            signature = "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;",
            flags = 1,
        )
    }

    override fun invoke(p1: Long, p2: SemaphoreSegment?): Any? {
        // Each call returns a new segment that points back to p2, with the third argument always
        // 0.
        return SemaphoreSegment(p1, p2, 0)
    }
}
