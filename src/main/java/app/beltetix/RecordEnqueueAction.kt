/*
 * Appends one record to the encrypted queue table. It copies the payload and stamps it with a new
 * id, the next sequence number, kind, run id and timestamps. It wraps the record with the current
 * permit and inserts it encrypted under the engine's scope. The incremented sequence is saved to
 * state only after the insert succeeds.
 */
package app.beltetix

import android.content.ContentValues

import java.util.UUID

import org.json.JSONObject

class RecordEnqueueAction(private val engine: TrackingManager, private val payload: JSONObject, private val kind: String, private val occurredAt: Long, private val elapsedMs: Long) : () -> Unit {
    override fun invoke() {
        // optLong yields 0 when no sequence is stored, so the first record gets 1.
        val sequence = engine.state.optLong("sequence") + 1
        val record =
            JSONObject(payload.toString()).put("id", UUID.randomUUID().toString()).put("schema_version", 1).put("sequence", sequence).put("kind", kind).put("run_id", engine.instanceId)
                .put("occurred_at", engine.formatTime(occurredAt)).put("captured_at", engine.formatTime(maxOf(occurredAt, engine.serverTime()))).put("elapsed_ms", elapsedMs)
        val store = engine.store
        val scope = engine.scope
        val state = engine.state
        // The queued value wraps the record together with the permit it was captured under
        val envelope = JSONObject().put("session_id", state.getJSONObject("permit").getString("session_id")).put("authorization", state.getJSONObject("permit").getString("authorization")).put("record", record)
        // insertOrThrow throws on a database error, and check throws if it still returns -1, so
        // the sequence is not advanced.
        check(
            store.writableDatabase.insertOrThrow("queue", null, ContentValues().apply {
                put("id", record.getString("id"))
                put("scope", scope)
                // The lease is the permit's session id, which lets loadPending and markFailed
                // handle one session's records at a time.
                put("lease", state.getJSONObject("permit").getString("session_id"))
                put("sequence", record.getLong("sequence"))
                put("value", store.encrypt(scope, envelope))
            }) != -1L
        )
        engine.state.put("sequence", sequence)
        engine.saveState()
    }
}
