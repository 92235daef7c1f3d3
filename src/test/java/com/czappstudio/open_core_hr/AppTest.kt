package com.czappstudio.open_core_hr

import android.Manifest
import app.beltetix.TrackingManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app as a phone would (Host) and stops it after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var host: Host
    val manager: TrackingManager get() = TrackingManager.shared(host.app)

    @Before
    fun startApp() {
        host = Host().start()
    }

    @After
    fun stopApp() = host.stop()

    fun settings(account: String = "7", token: String? = Host.TOKEN, port: Int = host.server.port): JSONObject {
        val origin = "http://127.0.0.1:$port"
        return JSONObject().put("origin", origin).put("api_base", "$origin/api").put("account", account).put("token", token).put("enabled", true)
    }

    fun permit(session: String = "lease-1", attendance: Any? = 42, expires: String = "2026-01-01T20:00:00Z"): JSONObject =
        JSONObject().put("session_id", session).put("authorization", "auth-$session").put("expires_at", expires)
            .put("server_time", "2026-01-01T08:00:00Z").put("attendance_session_id", attendance).put("profile", JSONObject().put("name", "Field staff"))

    fun ok(reply: Host.Reply): JSONObject {
        assertNull("error ${reply.code}", reply.code)
        return reply.json
    }

    /** Configured, authorized and with precise location granted; [start] also starts a run. */
    fun ready(start: Boolean = false): JSONObject {
        ok(host.call("configure", settings()))
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        val status = ok(host.call("authorize", permit()))
        return if (start) ok(host.call("start")) else status
    }

    /** Adds [rows] pending rows of another lease to the current scope's queue. */
    fun fillQueue(rows: Int) = manager.store.writableDatabase.execSQL(
        "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < ?) " +
            "INSERT INTO queue SELECT hex(randomblob(8)), ?, 'old', i, x'00', NULL FROM n",
        arrayOf(rows, manager.scope),
    )

    /** The records still queued in the current scope. */
    fun queued(): List<JSONObject> = manager.store.loadPending(200, manager.scope).map { it.getJSONObject("record") }

    /** The kinds (or status events) that the server accepted, in order. */
    fun accepted(): List<String> = synchronized(host.server.accepted) {
        host.server.accepted.values.map { if (it.getString("kind") == "status") it.getString("event") else it.getString("kind") }
    }
}
