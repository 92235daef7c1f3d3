package work.sync

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.support.v4.media.session.b_2
import androidx.work.impl.foreground.SystemForegroundService
import app.beltetix.TrackingManager
import E.d_2
import f2.z_2
import g2.V_2
import g2.g_2
import n2.a_2
import org.json.JSONObject
import work.sync.h_2
import work.sync.m_2
import java.util.UUID

/**
 * Deferred action chosen by [kind]: 0 moves a running worker into the foreground,
 * any other value applies a server acknowledgement to the local tracking queue.
 */
class TaskAction(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
) : () -> Any? {

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val updater = first as m_2
                val id = second as UUID
                val foregroundInfo = third as f2.o_2
                val context = fourth as Context
                val workSpecId = id.toString()
                val workSpec = updater.c.h(workSpecId)
                // A missing spec, or one for which the b check returns true, throws here before
                // any worker is moved or any intent is sent.
                if (workSpec == null || workSpec.b.a()) {
                    throw IllegalStateException("Calls to setForegroundAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.")
                }
                val processor = updater.b
                // The remove from g and the put into f happen under the same lock on k, so code
                // that also locks k never sees the worker half moved.
                synchronized(processor.k) {
                    z_2.e().f(g_2.l, "Moving WorkSpec ($workSpecId) to the foreground")
                    // Null when the id is not in g. Nothing is moved then, but the notify intent
                    // below is still sent.
                    val worker = processor.g.remove(workSpecId) as V_2?
                    if (worker != null) {
                        // Keep the device awake while any worker runs in the foreground
                        if (processor.a == null) {
                            // Made and acquired only when a is null, so several foreground moves
                            // share one lock instead of stacking acquisitions.
                            val wakeLock = h_2.a(processor.b, "ProcessorForegroundLck")
                            processor.a = wakeLock
                            wakeLock.acquire()
                        }
                        processor.f.put(workSpecId, worker)
                        val intent = a_2.a(processor.b, b_2.v(worker.a), foregroundInfo)
                        d_2.b(processor.b, intent)
                    }
                }
                // The a and b of this generational id become the workspec id and generation extras
                // of the notify intent.
                val generationalId = b_2.v(workSpec)
                val intent = Intent(context, SystemForegroundService::class.java)
                intent.action = "ACTION_NOTIFY"
                intent.putExtra("KEY_NOTIFICATION_ID", foregroundInfo.a)
                intent.putExtra("KEY_FOREGROUND_SERVICE_TYPE", foregroundInfo.b)
                intent.putExtra("KEY_NOTIFICATION", foregroundInfo.c)
                intent.putExtra("KEY_WORKSPEC_ID", generationalId.a)
                intent.putExtra("KEY_GENERATION", generationalId.b)
                context.startService(intent)
                null
            }
            else -> {
                val records = first as List<*>
                val response = second as JSONObject
                val manager = third as TrackingManager
                val scope = fourth as String?
                val sentIds = records.map { (it as JSONObject).getJSONObject("record").getString("id") }.toSet()
                val results = response.getJSONArray("results")
                for (i in 0 until results.length()) {
                    val entry = results.getJSONObject(i)
                    val id = entry.optString("id")
                    if (sentIds.contains(id)) {
                        val store = manager.store
                        // Throws as soon as an entry matches while scope is null.
                        val queueScope = scope!!
                        val status = entry.getString("status")
                        val code: String? = entry.optString("code").ifEmpty { null }
                        // Drop acknowledged records from the queue, keep rejected ones with their error
                        when (status) {
                            "accepted", "discarded", "duplicate" ->
                                store.writableDatabase.delete("queue", "scope=? AND id=?", arrayOf(queueScope, id))
                            "rejected" -> {
                                val database = store.writableDatabase
                                val values = ContentValues().apply {
                                    put("error", code ?: "invalid_record")
                                }
                                database.update("queue", values, "scope=? AND id=?", arrayOf(queueScope, id))
                            }
                        }
                        // Statuses other than the four above leave the queue row as it is, but the
                        // checks below still run.
                        val isStartRecord = records.any {
                            (it as JSONObject).getJSONObject("record").optString("id") == id &&
                                it.getJSONObject("record").optString("kind") == "start"
                        }
                        if (entry.optString("status") == "rejected" && isStartRecord) {
                            // The session is read from the first record, so every record in the
                            // batch is taken to share one session.
                            val sessionId = (records.first() as JSONObject).getString("session_id")
                            store.markFailed(queueScope, sessionId, "session_rejected")
                            // For a scope other than the active one, only the store changes and
                            // in-memory state is left alone.
                            if (manager.scope == queueScope) {
                                val permit = manager.state.optJSONObject("permit")
                                if (permit?.optString("session_id") ==
                                    (records.first() as JSONObject).optString("session_id")
                                ) {
                                    manager.stopWithReason("service_stopped")
                                    val rejectedSessionId = (records.first() as JSONObject).getString("session_id")
                                    store.markFailed(queueScope, rejectedSessionId, "session_rejected")
                                    manager.state.put("start_rejected", true).put("pending_start", false)
                                }
                            }
                        }
                        if (manager.scope == queueScope) {
                            val permit = manager.state.optJSONObject("permit")
                            if (permit?.optString("session_id") ==
                                (records.first() as JSONObject).optString("session_id") &&
                                records.any {
                                    (it as JSONObject).getJSONObject("record").optString("id") == id &&
                                        it.getJSONObject("record").optString("kind") == "start"
                                }
                            ) {
                                // Only accepted or duplicate clears pending_start; a discarded
                                // start leaves it set.
                                if (listOf("accepted", "duplicate").contains(entry.optString("status"))) {
                                    manager.state.put("pending_start", false)
                                }
                            }
                        }
                    }
                }
                // This runs once per response, whatever the single entries said. An empty batch
                // throws at the first() call below when the scope matches.
                if (manager.scope == scope) {
                    manager.state.put("last_ack", manager.formatTime(System.currentTimeMillis()))
                        .put("retry", 0)
                        .put("retry_at", 0)
                    // A successful exchange clears transient transport errors
                    if (listOf("network_error", "rate_limited", "server_error")
                            .contains(manager.state.optString("error"))
                    ) {
                        manager.state.remove("error")
                    }
                    val permit = manager.state.optJSONObject("permit")
                    if (permit?.optString("session_id") == (records.first() as JSONObject).optString("session_id")) {
                        manager.state.put("profile", response.getJSONObject("profile"))
                        // Tracking is stopped only when the permit still belongs to the session of
                        // this batch.
                        if (!response.optBoolean("collect") && manager.isActive()) {
                            manager.stopWithReason("policy_disabled")
                        }
                    }
                    // State is persisted only for the active scope.
                    manager.saveState()
                }
                Unit
            }
        }
    }
}
