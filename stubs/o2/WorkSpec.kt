// Stand-in for WorkManager internals that no registry serves under these names (the served
// WorkManager keeps them private): a work spec, its state, the spec lookup and the generational id.
package o2

/** A work spec: [a] its id, [b] its state. */
class o_2(@JvmField val a: String, @JvmField val b: State, @JvmField val generation: Int = 0) {
    /** [a] says whether the work is finished. */
    class State(private val finished: Boolean) {
        fun a() = finished
    }
}

/** The spec lookup: [h] finds a spec by id. */
class WorkSpecs(specs: List<o_2>) {
    private val byId = specs.associateBy { it.a }

    fun h(id: String): o_2? = byId[id]
}

/** A spec's id [a] and generation [b]. */
data class GenerationalId(@JvmField val a: String, @JvmField val b: Int)
