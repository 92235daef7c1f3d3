/*
 * Keeps per-account tracking state in one JSONObject, persisted through TrackingDatabase under a
 * scope key, and uses it to gate event queuing, drive the foreground TrackingService and upload
 * queued records over HTTP. updateSettings sets the scope, origin, token and enabled flag,
 * applyPermit installs a session permit and a server-time baseline, and startTracking then starts
 * collection; enqueueEvent throws until both a scope and a permit exist. Almost every public
 * method is synchronized on the instance, mutates state and calls saveState. Event timestamps come
 * from serverTime, and isCollecting re-checks the enabled flag, collect_allowed, token, boot
 * count, clock anchor and permit expiry before collection continues.
 */
package app.beltetix

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings

import com.jalvator.tracking.TrackingService
import com.jalvator.tracking.UploadWorker

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import work.sync.TaskAction

import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance per process is reached through shared(). Its fields scope and state are replaced as
 * a pair when the account changes.
 */
class TrackingManager(val context: Application) {
    val store = TrackingDatabase(context)
    /**
     * The "current" vault entry remembers the active scope across process restarts. It is empty
     * when no account has been set.
     */
    var scope: String = store.readVault("current").optString("scope")
    /**
     * With no scope the state is an in-memory object only, because saveState skips writing while
     * scope is empty.
     */
    var state = if (scope.isEmpty()) JSONObject() else store.readVault(scope)
    val instanceId = UUID.randomUUID().toString()
    /**
     * Guards syncRecords so only one upload runs at a time. A concurrent caller returns true at
     * once.
     */
    val uploading = AtomicBoolean(false)
    /**
     * SimpleDateFormat is not thread-safe, so formatTime locks on this instance. In UTC the XXX
     * pattern prints "Z" as the offset.
     */
    val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    companion object {
        @Volatile
        private var instance: TrackingManager? = null

        /**
         * Double-checked locking on the volatile field. The application context is kept so the
         * singleton holds no shorter-lived context.
         */
        fun shared(context: Context): TrackingManager = instance ?: synchronized(this) {
            instance ?: TrackingManager(context.applicationContext as Application).also { instance = it }
        }

        /**
         * Stamps the event with the server-aligned clock and the raw elapsed time. Exceptions from
         * enqueueEvent, such as storage_full, reach the caller.
         */
        fun recordEvent(manager: TrackingManager, type: String, payload: JSONObject = JSONObject()) {
            val occurredAt = manager.serverTime()
            manager.enqueueEvent(type, payload, occurredAt, SystemClock.elapsedRealtime())
        }
    }

    @Synchronized
    fun isActive(): Boolean = state.optBoolean("active")

    @Synchronized
    fun enqueueEvent(type: String, payload: JSONObject, occurredAt: Long, elapsed: Long) {
        // A scope comes from updateSettings and a permit from applyPermit; without both nothing
        // may be queued.
        if (scope.isEmpty() || !state.has("permit")) {
            throw IllegalStateException("tracking_authorization_required")
        }
        // End and status events may use a small reserve beyond the regular queue limit.
        val limit = if (type == "end" || type == "status") 30010 else 30000
        // Both countEntries results are added together. If they sum to 30,005, a regular event
        // throws storage_full while "end" and "status" events are still accepted until the sum
        // reaches 30,010.
        if (store.countEntries(scope, includeFailed = false) + store.countEntries(scope, includeFailed = true) >= limit) {
            throw IllegalStateException("storage_full")
        }
        // The write is delegated to RecordEnqueueAction inside a store transaction, with this
        // manager passed along.
        store.runInTransaction(RecordEnqueueAction(this, payload, type, occurredAt, elapsed))
    }

    @Synchronized
    fun applyPermit(permit: JSONObject) {
        // While tracking is active, only a renewal of the same session_id is accepted; a different
        // session is refused as a handover.
        if (state.optBoolean("active")) {
            val current = state.optJSONObject("permit")
            if (current?.optString("session_id") != permit.getString("session_id")) {
                throw IllegalStateException("tracking_handover")
            }
        }
        // A new session, or no previous permit at all (null differs from the id), resets the
        // sequence and lifecycle flags. Renewing the same session keeps them.
        if (state.optJSONObject("permit")?.optString("session_id") != permit.getString("session_id")) {
            state.put("sequence", 0).put("started", false).put("ended", false)
                .put("pending_start", false).remove("started_at")
        }
        // server_ms and anchor_ms form the baseline for serverTime, and the boot count lets
        // isCollecting detect a reboot, which resets elapsedRealtime. collect_allowed is set back
        // to true, undoing a policy_disabled stop. A malformed server_time makes
        // OffsetDateTime.parse throw before anything is stored.
        state.put("permit", permit)
            .put("server_ms", OffsetDateTime.parse(permit.getString("server_time")).toInstant().toEpochMilli())
            .put("anchor_ms", SystemClock.elapsedRealtime())
            .put("boot", Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1))
            .put("profile", permit.getJSONObject("profile"))
            .put("collect_allowed", true)
        saveState()
    }

    @Synchronized
    fun updateSettings(settings: JSONObject) {
        val origin = URI(settings.getString("origin"))
        // Plain http is only accepted for debuggable builds.
        val http = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 && origin.scheme == "http"
        // Credentials, query or fragment in the origin are rejected as well as any scheme other
        // than https, or http on a debuggable build.
        if ((origin.scheme != "https" && !http) || origin.userInfo != null || origin.rawQuery != null || origin.rawFragment != null) {
            throw IllegalArgumentException("invalid_origin")
        }
        val base = URI(settings.getString("api_base"))
        if (base.scheme != origin.scheme || base.host != origin.host || base.port != origin.port || base.userInfo != null || base.rawQuery != null || base.rawFragment != null) {
            throw IllegalArgumentException("invalid_origin")
        }
        // The account must be a positive decimal with no leading zero: "42" passes, while "0",
        // "042" and an empty string are rejected.
        if (!"[1-9][0-9]*".toRegex().matches(settings.optString("account"))) {
            throw IllegalArgumentException("access_denied")
        }
        // The storage scope is derived from the API base and the account.
        val nextScope = MessageDigest.getInstance("SHA-256")
            .digest("$base|${settings.getString("account")}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        // On an account switch, the old session is stopped and its token dropped, then saved under
        // the old scope before scope is swapped. Saving after the swap would write the old data
        // under the new key.
        if (scope != nextScope) {
            if (state.optBoolean("active")) stopWithReason("service_stopped")
            state.remove("token")
            saveState()
            scope = nextScope
            state = store.readVault(nextScope)
        }
        // opt yields null for a missing key, and JSONObject.put with null removes the key.
        // Settings without a "token" therefore clear the stored token.
        listOf("origin", "api_base", "account", "token", "locale", "labels", "enabled").forEach {
            state.put(it, settings.opt(it))
        }
        store.writeVault("current", JSONObject().put("scope", scope))
        // Disabling stops an active session with policy_disabled, which also clears
        // collect_allowed until the next applyPermit.
        if (!state.optBoolean("enabled") && state.optBoolean("active")) stopWithReason("policy_disabled")
        saveState()
        // Restarts the service when a restored session is still valid, for example after the
        // process was recreated.
        if (state.optBoolean("active") && isCollecting()) {
            startTrackingService()
        }
        scheduleUpload()
    }

    @Synchronized
    fun clearSession() {
        // State is saved under the old scope before scope is cleared; after that, saveState writes
        // nothing.
        stopWithReason("service_stopped")
        state.remove("token")
        saveState()
        scope = ""
        state = JSONObject()
        store.writeVault("current", JSONObject())
    }

    @Synchronized
    fun discardRejected() {
        // Deletes every row of this scope that carries an error, directly through SQL.
        store.getWritableDatabase().delete(
            "queue",
            "scope=? AND error IS NOT NULL",
            arrayOf(scope),
        )
        // When the start itself was rejected, the lifecycle flags and the permit are dropped, so
        // enqueueEvent throws until a new permit is applied.
        if (state.optBoolean("start_rejected")) {
            state.put("started", false).put("ended", false)
                .put("pending_start", false).put("start_rejected", false)
                .remove("permit")
            saveState()
        }
    }

    @Synchronized
    fun stopTracking() {
        // Once an end is recorded and still pending, further stop calls do nothing.
        if (state.optBoolean("ended")) return
        context.stopService(Intent(context, TrackingService::class.java))
        state.put("active", false)
        try {
            // LifecycleAction with mode 0 runs in a transaction; startTracking uses mode 1. On
            // failure, active stays false in memory, storage_error is saved and the exception is
            // rethrown.
            store.runInTransaction(LifecycleAction(this, mode = 0))
        } catch (exception: Exception) {
            state.put("error", "storage_error")
            saveState()
            throw exception
        }
        scheduleUpload()
    }

    @Synchronized
    fun reportHealth(event: String) {
        // Health reports are only queued while active. If collection is no longer valid, the
        // session is stopped with safety_cutoff instead.
        if (!isActive()) return
        if (!isCollecting()) {
            stopWithReason("safety_cutoff")
            return
        }
        try {
            // Any failure to queue the status event, whatever its cause, is reported as
            // storage_full.
            recordEvent(
                this,
                "status",
                JSONObject().put("event", event).put("health", healthSnapshot()),
            )
        } catch (_: Exception) {
            stopWithReason("storage_full")
        }
    }

    @Synchronized
    fun stopWithReason(reason: String) {
        // Captured before active is cleared, so a status event is only queued on the transition
        // out of an active session. Calling this while inactive only updates the error.
        val wasActive = isActive()
        state.put("active", false).put("error", reason)
        if (reason == "policy_disabled") state.put("collect_allowed", false)
        context.stopService(Intent(context, TrackingService::class.java))
        if (wasActive) {
            try {
                // If queuing fails, for example past the 30,010 limit, the error becomes
                // storage_error and replaces the given reason.
                recordEvent(this, "status", JSONObject().put("event", reason))
            } catch (_: Exception) {
                state.put("error", "storage_error")
            }
        }
        saveState()
    }

    @Synchronized
    fun healthSnapshot(): JSONObject {
        val battery = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val location = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        val precise = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        return JSONObject()
            .put("battery", battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).let {
                if (it in 0..100) it else null
            })
            .put(
                "charging",
                battery.isCharging,
            )
            .put("low_power", power.isPowerSaveMode)
            .put("battery_restricted", !power.isIgnoringBatteryOptimizations(context.packageName))
            .put("network", when {
                // No active network gives null capabilities. Wi-Fi is reported ahead of cellular
                // when both transports are present.
                network == null -> "none"
                network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                network.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "unknown"
            })
            .put(
                "location_enabled",
                if (android.os.Build.VERSION.SDK_INT >= 28) location.isLocationEnabled
                else location.isProviderEnabled(LocationManager.GPS_PROVIDER),
            )
            .put("precise", precise)
            .put("permission", when {
                !precise -> "denied"
                android.os.Build.VERSION.SDK_INT >= 29 && context.checkSelfPermission(
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                ) != PackageManager.PERMISSION_GRANTED -> "foreground"
                else -> "background"
            })
            .put(
                "notifications",
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as
                    NotificationManager).areNotificationsEnabled(),
            )
            .put("queue_count", store.countEntries(scope, includeFailed = false))
            .put("thermal", if (android.os.Build.VERSION.SDK_INT >= 29) {
                // Emergency, shutdown and any other status fall through to "critical".
                when (power.currentThermalStatus) {
                    PowerManager.THERMAL_STATUS_NONE -> "nominal"
                    PowerManager.THERMAL_STATUS_LIGHT,
                    PowerManager.THERMAL_STATUS_MODERATE -> "fair"
                    PowerManager.THERMAL_STATUS_SEVERE -> "serious"
                    else -> "critical"
                }
            } else JSONObject.NULL)
    }

    @Synchronized
    fun deviceSnapshot(): JSONObject {
        // The installation id lives in its own preferences file, so it survives account and
        // session changes. commit writes synchronously before the id is returned.
        val preferences = context.getSharedPreferences("tracking_identity", Context.MODE_PRIVATE)
        var installationId = preferences.getString("id", null)
        if (installationId == null) {
            installationId = UUID.randomUUID().toString()
            preferences.edit().putString("id", installationId).commit()
        }
        return JSONObject()
            .put("installation_id", installationId)
            .put("platform", "android")
            .put("model", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".take(120))
            .put("os_version", android.os.Build.VERSION.RELEASE)
            .put("app_version", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
    }

    @Synchronized
    fun label(key: String, fallback: String): String =
        state.optJSONObject("labels")?.optString(key, fallback) ?: fallback

    fun startTrackingService() {
        // startForegroundService can throw when the app is restricted in the background.
        // startTracking catches this; updateSettings does not.
        context.startForegroundService(Intent(context, TrackingService::class.java))
    }

    @Synchronized
    fun onServiceStopped() {
        stopWithReason("service_stopped")
        // A plain service stop leaves no error behind. If queuing the status event failed,
        // storage_error remains.
        if (state.optString("error") == "service_stopped") {
            state.remove("error")
        }
        saveState()
        scheduleUpload()
    }

    @Synchronized
    fun profileSummary(): JSONObject = state.optJSONObject("profile") ?: JSONObject()

    @Synchronized
    fun retryIfNetworkError() {
        // Clearing retry_at lets the next syncRecords send at once. A rate_limited backoff is left
        // untouched.
        if (state.optString("error") == "network_error") {
            state.put("retry_at", 0)
            saveState()
        }
    }

    fun saveState() {
        if (scope.isNotEmpty()) store.writeVault(scope, state)
    }

    fun scheduleUpload() {
        // Runs UploadWorker only while a network is connected, with exponential backoff starting
        // at 30 seconds.
        val upload = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
            .build()
        // Unique work; an upload that is already queued is kept.
        WorkManager.getInstance(context).enqueueUniqueWork("field-tracking-upload", ExistingWorkPolicy.KEEP, upload)
    }

    @Synchronized
    fun startTracking() {
        // Checks run in order: valid collection, precise location, no pending end. An already
        // active session only gets its service started again.
        if (!isCollecting()) throw IllegalStateException("tracking_authorization_required")
        if (!TrackingPermissions.hasPreciseLocation(context)) {
            throw IllegalStateException("tracking_permission")
        }
        if (state.optBoolean("ended")) throw IllegalStateException("tracking_end_pending")
        if (isActive()) {
            startTrackingService()
            return
        }
        // The mode 1 lifecycle transaction is committed before the service starts. If starting the
        // service fails, the session is stopped and the caller gets
        // tracking_background_restricted.
        store.runInTransaction(LifecycleAction(this, mode = 1))
        try {
            startTrackingService()
        } catch (_: Exception) {
            stopWithReason("service_stopped")
            throw IllegalStateException("tracking_background_restricted")
        }
        scheduleUpload()
    }

    @Synchronized
    fun statusSnapshot(): JSONObject {
        // Reading the status can stop tracking as a side effect, when precise location was revoked
        // or collection became invalid.
        if (isActive() && !TrackingPermissions.hasPreciseLocation(context)) {
            stopWithReason("permission_denied")
        }
        if (isActive() && !isCollecting()) {
            val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
            // A different boot count means the elapsed-time baseline is lost (clock_changed). Any
            // other failure, such as an expired permit, gives safety_cutoff.
            stopWithReason(if (state.optInt("boot") != boot) "clock_changed" else "safety_cutoff")
        }
        val pending = store.loadPending(1, scope)
        // Uses the first record that loadPending returns for oldest_pending_at; it is null when
        // nothing is pending.
        val oldest = pending.firstOrNull()?.getJSONObject("record")?.optString("occurred_at")
        return JSONObject()
            .put("active", isActive())
            .put("pending", store.countEntries(scope, includeFailed = false))
            .put("attention", store.countEntries(scope, includeFailed = true))
            .put("pending_start", state.optBoolean("pending_start"))
            .put("started", state.optBoolean("started"))
            .put("ended", state.optBoolean("ended"))
            .put("started_at", state.opt("started_at"))
            .put("error", state.opt("error"))
            .put("last_fix", state.opt("last_fix"))
            .put("last_ack", state.opt("last_ack"))
            .put("oldest_pending_at", oldest)
            .put("expires_at", state.optJSONObject("permit")?.opt("expires_at"))
            .put("attendance_session_id", state.optJSONObject("permit")?.opt("attendance_session_id"))
            .put("lease_id", state.optJSONObject("permit")?.opt("session_id"))
            .put("profile", profileSummary().optString("name"))
            .put("health", healthSnapshot())
            .put("rejections", JSONArray(store.failedEntries(scope)))
    }

    /**
     * Formats epoch milliseconds as UTC ISO-8601 with milliseconds.
     */
    fun formatTime(time: Long): String = synchronized(isoFormat) {
        isoFormat.format(Date(time))
    }

    /**
     * Sends up to eight batches of queued records. Returns true when nothing remains to be retried
     * right now, false when the upload should be tried again later.
     */
    fun syncRecords(): Boolean {
        // A call made while another upload runs returns true at once and sends nothing.
        if (!uploading.compareAndSet(false, true)) return true
        try {
            // Scope of the latest batch; a failure is only recorded while that scope is still current.
            var lastScope: String? = null
            // At most 8 batches of 200 records, so up to 1,600 records, are sent per call.
            repeat(8) {
                var connection: HttpURLConnection? = null
                try {
                    // The state is copied through toString under the lock, so the network I/O runs
                    // without holding it and later state changes cannot alter this request. No
                    // scope or token returns true, a pending backoff returns false, and an empty
                    // queue returns true.
                    val context = synchronized(this) {
                        if (scope.isEmpty() || !state.has("token")) return true
                        if (state.optLong("retry_at") > System.currentTimeMillis()) return false
                        val items = store.loadPending(200, scope)
                        if (items.isEmpty()) return true
                        Triple(scope, JSONObject(state.toString()), items)
                    }
                    val (scope, snapshot, items) = context
                    lastScope = scope
                    // A trailing slash on api_base is trimmed before the sync path is appended.
                    connection = URI("${snapshot.getString("api_base").trimEnd('/')}/field/tracking/sync")
                        .toURL()
                        .openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    // Redirects are not followed, so a 3xx status falls into the non-2xx backoff
                    // branch below.
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = 20000
                    connection.readTimeout = 20000
                    connection.doOutput = true
                    connection.setRequestProperty("Authorization", "Bearer ${snapshot.getString("token")}")
                    connection.setRequestProperty("X-Client-App", "hr_app")
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty(
                        "Accept-Language",
                        snapshot.optString("locale", "en"),
                    )
                    // Only the first item's authorization is sent, for every record in the batch.
                    val payload = JSONObject()
                        .put("authorization", items.first().getString("authorization"))
                        .put("records", JSONArray(items.map { it.getJSONObject("record") }))
                    connection.outputStream.use { it.write(payload.toString().toByteArray()) }
                    val status = connection.responseCode
                    synchronized(this) {
                        // If the account changed while the request ran, the response is dropped.
                        if (this.scope != scope) return true
                        // If the token changed since the snapshot, false is returned so a later
                        // pass retries with the new token. Otherwise the session stops and the
                        // token is removed, and true is returned because nothing can succeed until
                        // new settings arrive.
                        if (status == 401 || status == 403) {
                            if (state.optString("token") != snapshot.optString("token")) return false
                            stopWithReason("permission_denied")
                            state.remove("token")
                            saveState()
                            return true
                        } else if (status == 410) {
                            store.markFailed(
                                scope,
                                items.first().getString("session_id"),
                                "session_gone",
                            )
                            state.put("retry", 0).put("retry_at", 0)
                            if (state.optString("error") == "network_error") state.remove("error")
                            saveState()
                            return@repeat
                        } else if (status !in 200..299) {
                            // Backoff: retry counts up to 10, but the shift is capped at 7. Retry
                            // 1 gives 60,000 ms plus 0–10,000 ms jitter, and retry 7 or more gives
                            // 3,840,000 ms plus jitter. A larger Retry-After wins: "7200" gives
                            // 7,200,000 ms. The HTTP-date form does not parse and counts as 0.
                            val retry = (state.optInt("retry") + 1).coerceAtMost(10)
                            val header = connection.getHeaderField("Retry-After")?.toLongOrNull()?.times(1000) ?: 0L
                            val delay = maxOf(header, (30_000L shl retry.coerceAtMost(7)) + (0..10_000).random())
                            state.put("retry", retry)
                                .put("retry_at", System.currentTimeMillis() + delay)
                            state.put(
                                "error",
                                if (status == 429) "rate_limited" else "network_error",
                            )
                            saveState()
                            return false
                        }
                    }
                    // Reading or parsing the body can throw, which takes the catch path below and
                    // starts a network_error backoff.
                    val response = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    val data = response.getJSONObject("data")
                    synchronized(this) {
                        // The response data is applied through TaskAction in a store transaction
                        // while the lock is held.
                        store.runInTransaction(
                            TaskAction(1, items, data, this, scope),
                        )
                    }
                } catch (_: Exception) {
                    // Backoff is only recorded if the failing batch's scope is still current. A
                    // failure before any scope was captured leaves lastScope null and records
                    // nothing.
                    synchronized(this) {
                        if (this.scope == lastScope) {
                            // Same schedule as the non-2xx branch, but without the Retry-After
                            // header.
                            val retry = (state.optInt("retry") + 1).coerceAtMost(10)
                            state.put("error", "network_error")
                                .put("retry", retry)
                                .put(
                                    "retry_at",
                                    System.currentTimeMillis() +
                                        (30_000L shl retry.coerceAtMost(7)) +
                                        (0..10_000).random(),
                                )
                            saveState()
                        }
                    }
                    return false
                } finally {
                    connection?.disconnect()
                }
            }
            // After eight full batches more may remain, so false asks for another pass.
            return false
        } finally {
            // Also runs on the early returns made inside the repeat lambda, which leave
            // syncRecords directly.
            uploading.set(false)
        }
    }

    @Synchronized
    fun isCollecting(): Boolean {
        if (!state.optBoolean("enabled")) return false
        if (!state.optBoolean("collect_allowed", true)) return false
        if (!state.has("token")) return false
        val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        if (state.optInt("boot", -2) != boot) return false
        if (SystemClock.elapsedRealtime() < state.optLong("anchor_ms", Long.MAX_VALUE)) return false
        val permit = state.optJSONObject("permit") ?: return false
        return serverTime() < OffsetDateTime.parse(permit.getString("expires_at")).toInstant().toEpochMilli()
    }

    /**
     * Example: server_ms 1,000,000, anchor_ms 50,000 and an elapsedRealtime of 80,000 give
     * 1,030,000. With neither key set, the result equals elapsedRealtime.
     */
    fun serverTime(): Long =
        state.optLong("server_ms") + SystemClock.elapsedRealtime() - state.optLong("anchor_ms")
}
