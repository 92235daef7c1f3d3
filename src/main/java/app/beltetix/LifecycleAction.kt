/*
 * Applies a lifecycle transition to the engine's shared state JSON. Ending records a start event
 * first if the run never started, then an end event. Starting either records a recovery status or
 * a fresh start. Each branch finishes by persisting the changed flags with saveState.
 */
package app.beltetix

import org.json.JSONObject

// Mode 0 ends the run; any other mode starts it or marks it recovered
class LifecycleAction(private val engine: TrackingManager, private val mode: Int) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                if (!engine.state.optBoolean("started")) {
                    // Ending an unstarted run needs a numeric attendance_session_id in the permit;
                    // otherwise check throws IllegalStateException with
                    // tracking_authorization_required.
                    check(engine.state.optJSONObject("permit")?.opt("attendance_session_id") is Number) { "tracking_authorization_required" }
                    TrackingManager.recordEvent(engine, "start")
                    engine.state.put("started", true).put("pending_start", true)
                }
                TrackingManager.recordEvent(engine, "end")
                engine.state.put("ended", true)
                engine.saveState()
            }

            else -> {
                if (engine.state.optBoolean("started")) {
                    TrackingManager.recordEvent(engine, "status", JSONObject().put("event", "service_recovered"))
                } else {
                    TrackingManager.recordEvent(engine, "start")
                    // started_at later filters out location fixes taken before this moment.
                    engine.state.put("started", true).put("pending_start", true).put("started_at", engine.formatTime(engine.serverTime()))
                }
                // Any start or recovery marks the run active and clears a stored error.
                engine.state.put("active", true).remove("error")
                engine.saveState()
            }
        }
    }
}
