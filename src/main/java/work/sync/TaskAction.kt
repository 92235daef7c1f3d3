/*
 * The four slots are cast by position, so callers must fill them in the order each branch reads
 * them. For kind 0 that is updater, UUID, ForegroundInfo, Context; otherwise it is the sent
 * records, the server response, a TrackingManager and the queue scope. The foreground branch
 * checks the work spec, moves the worker under the processor lock, then asks the foreground
 * service to post the notification. The acknowledgement branch walks the per-record results,
 * deletes or flags queue rows, and fails the session when a start record is rejected. While the
 * manager is still on the same scope, it also refreshes ack time, retry counters, profile and
 * policy before saving state.
 */
package work.sync

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.ForegroundInfo
import androidx.work.Logger
import androidx.work.impl.foreground.SystemForegroundDispatcher
import androidx.work.impl.foreground.SystemForegroundService
import androidx.work.impl.model.generationalId
import app.beltetix.TrackingManager
import org.json.JSONObject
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

    /**
     * Returns null for kind 0 and Unit otherwise. A wrong slot type throws `ClassCastException`
     * before any work starts.
     */
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val updater = first as WorkForegroundUpdater
                val id = second as UUID
                val foregroundInfo = third as ForegroundInfo
                val context = fourth as Context
                val workSpecId = id.toString()
                val workSpec = updater.workSpecDao.getWorkSpec(workSpecId)
                // A missing or finished spec throws here before any worker is moved or any intent
                // is sent.
                if (workSpec == null || workSpec.state.isFinished) {
                    throw IllegalStateException("Calls to setForegroundAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.")
                }
                val processor = updater.foregroundProcessor
                // The remove from the enqueued map and the put into the foreground map happen under
                // the same lock, so code that also takes the lock never sees the worker half moved.
                synchronized(processor.lock) {
                    Logger.get().info(Processor.TAG, "Moving WorkSpec ($workSpecId) to the foreground")
                    // Null when the id is not enqueued. Nothing is moved then, but the notify intent
                    // below is still sent.
                    val worker = processor.enqueuedWorkMap.remove(workSpecId)
                    if (worker != null) {
                        // Keep the device awake while any worker runs in the foreground
                        if (processor.foregroundLock == null) {
                            // Made and acquired only when none is held, so several foreground moves
                            // share one lock instead of stacking acquisitions.
                            val wakeLock = newWakeLock(processor.appContext, "ProcessorForegroundLck")
                            // Stored on the processor, so later moves find it non-null and reuse
                            // it.
                            processor.foregroundLock = wakeLock
                            wakeLock.acquire()
                        }
                        processor.foregroundWorkMap.put(workSpecId, worker)
                        // The start intent uses the worker's own generational id, while the notify
                        // intent below uses the spec read from the DAO.
                        val intent = SystemForegroundDispatcher.createStartForegroundIntent(processor.appContext, worker.workSpec.generationalId(), foregroundInfo)
                        ContextCompat.startForegroundService(processor.appContext, intent)
                    }
                }
                // The spec id and generation of this generational id become the extras of the
                // notify intent.
                val generationalId = workSpec.generationalId()
                // Sent with `startService` and carrying the notification id, service type and
                // notification, so the running service can post or update it.
                val intent = Intent(context, SystemForegroundService::class.java)
                intent.action = "ACTION_NOTIFY"
                intent.putExtra("KEY_NOTIFICATION_ID", foregroundInfo.notificationId)
                intent.putExtra("KEY_FOREGROUND_SERVICE_TYPE", foregroundInfo.foregroundServiceType)
                intent.putExtra("KEY_NOTIFICATION", foregroundInfo.notification)
                intent.putExtra("KEY_WORKSPEC_ID", generationalId.workSpecId)
                intent.putExtra("KEY_GENERATION", generationalId.generation)
                context.startService(intent)
                null
            }
            else -> {
                // Each record must be an object whose `record` holds a string `id`, or `getString`
                // throws. The first record's `session_id` stands for the whole batch.
                val records = first as List<*>
                val response = second as JSONObject
                val manager = third as TrackingManager
                val scope = fourth as String?
                val sentIds = records.map { (it as JSONObject).getJSONObject("record").getString("id") }.toSet()
                // A response without `results` throws here, before any row or state is changed.
                val results = response.getJSONArray("results")
                for (i in 0 until results.length()) {
                    val entry = results.getJSONObject(i)
                    val id = entry.optString("id")
                    if (sentIds.contains(id)) {
                        val store = manager.store
                        val queueScope = scope!!
                        // `getString` throws on a missing status, and rows handled by earlier
                        // entries stay changed. Statuses other than accepted, discarded, duplicate
                        // and rejected leave the row as it is.
                        val status = entry.getString("status")
                        // An empty code becomes null, so for example
                        // `{"status":"rejected","code":""}` stores `invalid_record`.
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
                        // True only when the acknowledged id belongs to a record whose kind is
                        // `start`.
                        val isStartRecord = records.any {
                            (it as JSONObject).getJSONObject("record").optString("id") == id &&
                                it.getJSONObject("record").optString("kind") == "start"
                        }
                        if (entry.optString("status") == "rejected" && isStartRecord) {
                            // The session is marked failed in the store whatever the manager's
                            // current scope is.
                            val sessionId = (records.first() as JSONObject).getString("session_id")
                            store.markFailed(queueScope, sessionId, "session_rejected")
                            // Live state is touched only when the manager is on this scope and its
                            // permit belongs to the batch's session. Otherwise only the store
                            // changes.
                            if (manager.scope == queueScope) {
                                val permit = manager.state.optJSONObject("permit")
                                if (permit?.optString("session_id") ==
                                    (records.first() as JSONObject).optString("session_id")
                                ) {
                                    manager.stopWithReason("service_stopped")
                                    val rejectedSessionId = (records.first() as JSONObject).getString("session_id")
                                    store.markFailed(queueScope, rejectedSessionId, "session_rejected")
                                    // Set after `stopWithReason`, so these values are what
                                    // `saveState` writes at the end.
                                    manager.state.put("start_rejected", true).put("pending_start", false)
                                }
                            }
                        }
                        // For the current session, an accepted or duplicate start clears
                        // `pending_start`; a rejected one was handled above.
                        if (manager.scope == queueScope) {
                            val permit = manager.state.optJSONObject("permit")
                            if (permit?.optString("session_id") ==
                                (records.first() as JSONObject).optString("session_id") &&
                                records.any {
                                    (it as JSONObject).getJSONObject("record").optString("id") == id &&
                                        it.getJSONObject("record").optString("kind") == "start"
                                }
                            ) {
                                if (listOf("accepted", "duplicate").contains(entry.optString("status"))) {
                                    manager.state.put("pending_start", false)
                                }
                            }
                        }
                    }
                }
                // Runs once per response after all entries, and only while the manager is still on
                // this scope.
                if (manager.scope == scope) {
                    // Retry counters reset after any parsed response, even one where every record
                    // was rejected.
                    manager.state.put("last_ack", manager.formatTime(System.currentTimeMillis()))
                        .put("retry", 0)
                        .put("retry_at", 0)
                    // A successful exchange clears transient transport errors
                    if (listOf("network_error", "rate_limited", "server_error")
                            .contains(manager.state.optString("error"))
                    ) {
                        manager.state.remove("error")
                    }
                    // The profile and collect flag apply only to the permit's own session. A
                    // missing `profile` throws here, and then `saveState` is not reached.
                    val permit = manager.state.optJSONObject("permit")
                    if (permit?.optString("session_id") == (records.first() as JSONObject).optString("session_id")) {
                        manager.state.put("profile", response.getJSONObject("profile"))
                        // A missing `collect` counts as false, so a response without it stops an
                        // active session with `policy_disabled`.
                        if (!response.optBoolean("collect") && manager.isActive()) {
                            manager.stopWithReason("policy_disabled")
                        }
                    }
                    // Persists the manager state changed above; the queue rows were already
                    // written directly through the store.
                    manager.saveState()
                }
                Unit
            }
        }
    }
}
