/*
 * Tests how the server's answers change the queue and the run, and the queue's own ordering and
 * error rules. Some tests use the shared host.server, switched by its closedAttendance,
 * goneAuthorizations and collect fields. Others start a local HttpServer through serve and put its
 * port into the settings. Answers are applied either by a sync command, by syncRecords, or
 * directly through a TaskAction of kind 1 run in a store transaction. Each test then reads back
 * pending counts, failed entries, rejections and the manager's state.
 */
package com.czappstudio.open_core_hr

import app.beltetix.TrackingManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import work.sync.TaskAction

/** How the server's answers change the queue and the run (syncRecords, TaskAction kind 1), and the queue's own rules. */
class SyncTest : AppTest() {
    /**
     * The test's own server, stopped after each test; null when a test starts none.
     */
    private var local: HttpServer? = null

    @After
    fun stopLocal() {
        local?.stop(0)
    }

    /** A server of the test's own, answering each request with [answer]'s status, headers and body. */
    private fun serve(answer: (HttpExchange, JSONObject) -> Pair<Int, String>): Int {
        // Port 0 lets the system pick a free loopback port, which is returned for the settings.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Each request body is read as a JSON batch and passed to answer; use closes the exchange
        // once the reply is written.
        server.createContext("/") { exchange ->
            exchange.use {
                val (status, body) = answer(it, JSONObject(it.requestBody.bufferedReader().readText()))
                // A length of -1 tells HttpExchange that no body follows.
                it.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.length.toLong())
                it.responseBody.write(body.toByteArray())
            }
        }
        server.start()
        local = server
        return server.address.port
    }

    /**
     * Answers every record in the batch as accepted, with an empty profile and collect true.
     */
    private fun acceptAll(batch: JSONObject): String {
        val records = batch.getJSONArray("records")
        val results = JSONArray(List(records.length()) { JSONObject().put("id", records.getJSONObject(it).getString("id")).put("status", "accepted") })
        return JSONObject().put("data", JSONObject().put("results", results).put("profile", JSONObject()).put("collect", true)).toString()
    }

    /**
     * Enqueues a status with a fixed payload; a refusal here throws instead of being returned.
     */
    private fun record(kind: String = "status") = TrackingManager.recordEvent(manager, kind, JSONObject().put("event", "check"))

    @Test
    fun eachResultChangesItsRow() {
        ready()
        repeat(3) { record() }
        // Takes up to 200 pending items of the current scope and reads each one's record id.
        val items = manager.store.loadPending(200, manager.scope)
        val ids = items.map { it.getJSONObject("record").getString("id") }
        val results = JSONArray().put(JSONObject().put("id", ids[0]).put("status", "accepted")).put(JSONObject().put("id", ids[1]).put("status", "duplicate"))
            .put(JSONObject().put("id", ids[2]).put("status", "rejected").put("code", "too_late"))
        val data = JSONObject().put("results", results).put("profile", JSONObject().put("name", "Night shift")).put("collect", true)
        // Accepted and duplicate rows leave the queue; the rejected row stays as failed with its
        // code as the error, and the profile name reaches status.
        manager.store.runInTransaction(TaskAction(1, items, data, manager, manager.scope))
        assertEquals(0, manager.store.countEntries(manager.scope, includeFailed = false))
        assertEquals(listOf(ids[2] to "too_late"), manager.store.failedEntries(manager.scope).map { it.getString("id") to it.getString("error") })
        assertEquals("Night shift", ok(host.call("status")).getString("profile"))
    }

    @Test
    fun aRejectedStartStopsTheRunAndDiscardDropsThePermit() {
        // The shared server rejects the start of this attendance, so the run stops with
        // start_rejected set. The first rejection is attendance_closed and all later ones are
        // session_rejected.
        host.server.closedAttendance += "auth-lease-1"
        ready(start = true)
        val status = ok(host.call("status"))
        assertFalse(status.getBoolean("active") || status.getBoolean("pending_start"))
        assertTrue(manager.state.getBoolean("start_rejected"))
        val errors = status.getJSONArray("rejections").let { list -> List(list.length()) { list.getJSONObject(it).getString("error") } }
        assertEquals("attendance_closed", errors.first())
        assertTrue(errors.drop(1).all { it == "session_rejected" })
        // Discard removes the lease, so start again needs authorization.
        assertFalse(ok(host.call("discard")).has("lease_id"))
        assertEquals("tracking_authorization_required", host.call("start").code)
    }

    @Test
    fun collectFalseStopsWithPolicyDisabled() {
        ready(start = true)
        // An answer with collect false, sent when the fix is synced, stops the run with
        // policy_disabled.
        host.server.collect = false
        host.fix(52.52, 13.405, 12f)
        ok(host.call("sync"))
        assertEquals("policy_disabled", manager.state.getString("error"))
        assertFalse(manager.isActive())
    }

    @Test
    fun aRefusedTokenIsDroppedUnlessANewOneCame() {
        ok(host.call("configure", settings(token = "stale")))
        ok(host.call("authorize", permit()))
        record()
        // The shared server refuses the stale token: it is removed and the error is
        // permission_denied.
        ok(host.call("sync"))
        assertFalse(manager.state.has("token"))
        assertEquals("permission_denied", manager.state.getString("error"))

        val port = serve { exchange, batch ->
            if (exchange.requestHeaders.getFirst("Authorization") == "Bearer fresh") return@serve 200 to acceptAll(batch)
            manager.updateSettings(settings(token = "fresh", port = local!!.address.port))
            401 to ""
        }
        ok(host.call("configure", settings(token = "stale", port = port)))
        ok(host.call("authorize", permit()))
        record()
        ok(host.call("sync"))
        // The 401 for the stale token leaves the fresh token in place and no error behind.
        assertEquals("fresh", manager.state.getString("token"))
        assertFalse(manager.state.has("error"))
    }

    @Test
    fun aGoneSessionIsMarkedAndTheNextBatchGoesOn() {
        // The shared server answers lease-1's session as gone. Its record is marked session_gone,
        // while lease-2's batch still goes through and is accepted.
        host.server.goneAuthorizations += "auth-lease-1"
        ok(host.call("configure", settings()))
        ok(host.call("authorize", permit()))
        record()
        ok(host.call("authorize", permit("lease-2")))
        record()
        val status = ok(host.call("sync"))
        assertEquals(0, status.getInt("pending"))
        assertEquals("session_gone", status.getJSONArray("rejections").getJSONObject(0).getString("error"))
        assertEquals(listOf("check"), accepted())
    }

    @Test
    fun failuresBackOffUntilSyncIsAskedFor() {
        // One status is used per request: 503, then 429, then 200 from then on; every answer
        // carries a 120-second Retry-After.
        var answers = listOf(503, 429)
        var down = false
        val port = serve { exchange, batch ->
            if (down) exchange.close()
            exchange.responseHeaders.set("Retry-After", "120")
            val status = answers.firstOrNull()?.also { answers = answers.drop(1) } ?: 200
            status to if (status == 200) acceptAll(batch) else ""
        }
        ok(host.call("configure", settings(port = port)))
        ok(host.call("authorize", permit()))
        record()
        val before = System.currentTimeMillis()
        // The 503 gives network_error and a retry_at at least 120 seconds ahead.
        assertFalse(manager.syncRecords())
        assertEquals("network_error", manager.state.getString("error"))
        assertTrue(manager.state.getLong("retry_at") >= before + 120_000)
        // During the backoff syncRecords sends nothing, since the 429 is still unused; an explicit
        // sync ignores the backoff and gets it as rate_limited.
        assertFalse(manager.syncRecords())
        assertEquals(1, answers.size)
        assertEquals("rate_limited", ok(host.call("sync")).getString("error"))
        ok(host.call("sync"))
        assertEquals(0, answers.size)
        // Clearing retry_at lets syncRecords send again instead of waiting.
        manager.state.put("retry_at", 0)
        down = true
        assertFalse(manager.syncRecords())
        assertEquals("network_error", manager.state.getString("error"))
        assertEquals(3, manager.state.getInt("retry"))
        down = false
        // With the server back, an explicit sync clears the error and empties the queue.
        val status = ok(host.call("sync"))
        assertFalse(status.has("error"))
        assertEquals(0, status.getInt("pending"))
    }

    @Test
    fun anAnswerForAScopeThatChangedIsDropped() {
        // The server switches the account while answering, so the reply belongs to a scope that is
        // no longer current. syncRecords still returns true, but the old scope keeps its record
        // and gets no last_ack.
        val port = serve { _, batch -> manager.updateSettings(settings(account = "8", port = local!!.address.port)); 200 to acceptAll(batch) }
        ok(host.call("configure", settings(port = port)))
        ok(host.call("authorize", permit()))
        record()
        val old = manager.scope
        assertTrue(manager.syncRecords())
        assertEquals(1, manager.store.countEntries(old, includeFailed = false))
        assertFalse(manager.store.readVault(old).has("last_ack"))
    }

    @Test
    fun theQueueServesTheOldestLeaseAndKeepsTheFirstError() {
        ok(host.call("configure", settings()))
        ok(host.call("authorize", permit()))
        record()
        record()
        ok(host.call("authorize", permit("lease-2")))
        record()
        val store = manager.store
        // Only the oldest lease's records are served: both lease-1 rows, not lease-2's.
        assertEquals(listOf("lease-1", "lease-1"), store.loadPending(200, manager.scope).map { it.getString("session_id") })
        store.markFailed(manager.scope, "lease-1", "first")
        // A second markFailed keeps the first error; with lease-1 failed, lease-2 is served next.
        store.markFailed(manager.scope, "lease-1", "second")
        assertEquals(listOf("first", "first"), store.failedEntries(manager.scope).map { it.getString("error") })
        assertEquals(listOf("lease-2"), store.loadPending(200, manager.scope).map { it.getString("session_id") })
    }
}
