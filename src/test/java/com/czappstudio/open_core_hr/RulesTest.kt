/*
 * Exercises the tracking manager's refusals and state changes: settings checks, account scope
 * switches, disabling, permits, the queue's limit and encryption, ending and starting a run, and
 * status checks that stop a run. Most steps go through host.call commands and read back their
 * error codes. Others call TrackingManager directly and read the manager's state or a scope's
 * stored vault as JSON. refusal turns a thrown exception's message into the code that is compared.
 */
package com.czappstudio.open_core_hr

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.provider.Settings
import app.beltetix.TrackingManager
import javax.crypto.AEADBadTagException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules that the settings, the permit, the queue and the run rest on. */
class RulesTest : AppTest() {
    /**
     * Runs the block and returns the message of whatever it throws, or null when it completes, so
     * null means the call was accepted and a string is its refusal code.
     */
    private fun refusal(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    /**
     * Enqueues one event through recordEvent and reports its refusal code; each call gets a fresh
     * empty payload unless one is passed.
     */
    private fun record(kind: String, payload: JSONObject = JSONObject()) = refusal { TrackingManager.recordEvent(manager, kind, payload) }

    @Test
    fun originAndAccountRules() {
        val port = host.server.port
        // Changes one key of the default settings and applies them. org.json's put with a null
        // value removes the key, so the null account case below tests a missing account.
        fun with(key: String, value: String?) = refusal { manager.updateSettings(settings().put(key, value)) }
        // Origins with a non-http scheme, user info, a query or a fragment are all refused the
        // same way.
        for (origin in listOf("ftp://127.0.0.1:$port", "http://user@127.0.0.1:$port", "http://127.0.0.1:$port/?a=1", "http://127.0.0.1:$port/#top")) {
            assertEquals(origin, "invalid_origin", with("origin", origin))
        }
        // Each base differs from the test server's address in host, port or scheme, or carries a
        // query, and each is refused as invalid_origin.
        for (base in listOf("http://localhost:$port/api", "http://127.0.0.1:1/api", "https://127.0.0.1:$port/api", "http://127.0.0.1:$port/api?a=1")) {
            assertEquals(base, "invalid_origin", with("api_base", base))
        }
        // The account must be a positive decimal with no leading zero: zero, a leading zero, a
        // sign, letters and a missing key all give access_denied, while "70" passes.
        for (account in listOf("0", "07", "-7", "seven", null)) assertEquals("$account", "access_denied", with("account", account))
        assertNull(with("account", "70"))
        val flags = host.app.applicationInfo.flags
        // Clearing FLAG_DEBUGGABLE makes the app look like a release build: plain http to the test
        // server is then refused, while https for both origin and base is accepted.
        host.app.applicationInfo.flags = flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        try {
            assertEquals("invalid_origin", with("origin", "http://127.0.0.1:$port"))
            assertNull(refusal { manager.updateSettings(settings().put("origin", "https://127.0.0.1:1").put("api_base", "https://127.0.0.1:1/api")) })
        } finally {
            // Restored in finally so a failed assertion still leaves the debuggable flag as it
            // was.
            host.app.applicationInfo.flags = flags
        }
    }

    @Test
    fun aScopeSwitchStopsTheRunAndLeavesTheOldScopeWithoutItsToken() {
        ready(start = true)
        val old = manager.scope
        // Switching the account gives a new scope; the old scope's vault is left inactive, without
        // its token, marked service_stopped, and the service is gone.
        ok(host.call("configure", settings(account = "8")))
        assertNotEquals(old, manager.scope)
        val state = manager.store.readVault(old)
        assertFalse(state.getBoolean("active") || state.has("token"))
        assertEquals("service_stopped", state.getString("error"))
        assertNull(host.service)
    }

    @Test
    fun disablingStopsWithPolicyDisabled() {
        ready(start = true)
        // Disabling stops the run with policy_disabled, and enabling again does not bring back the
        // authorization, so start is refused.
        val status = ok(host.call("configure", settings().put("enabled", false)))
        assertEquals("policy_disabled", status.getString("error"))
        assertFalse(status.getBoolean("active"))
        ok(host.call("configure", settings()))
        assertEquals("tracking_authorization_required", host.call("start").code)
    }

    @Test
    fun permitRules() {
        ready(start = true)
        // While a run is started, a permit for another lease is refused as a handover; the same
        // lease again keeps the sequence and the started flag.
        assertEquals("tracking_handover", host.call("authorize", permit("lease-2")).code)
        val sequence = manager.state.getLong("sequence")
        ok(host.call("authorize", permit()))
        assertEquals(sequence, manager.state.getLong("sequence"))
        assertTrue(manager.state.getBoolean("started"))
        ok(host.call("pause"))
        // Once paused, a new lease is accepted and resets the run: the sequence goes back to 0 and
        // started and started_at are removed.
        ok(host.call("authorize", permit("lease-2")))
        assertEquals(0, manager.state.getLong("sequence"))
        assertFalse(manager.state.getBoolean("started") || manager.state.has("started_at"))
    }

    @Test
    fun enqueueingNeedsAPermitAndKeepsTheSequenceOnFailure() {
        ok(host.call("configure", settings()))
        // Without a permit, enqueueing is refused.
        assertEquals("tracking_authorization_required", record("status"))
        ok(host.call("authorize", permit()))
        val payload = JSONObject().put("event", "check")
        assertNull(record("status", payload))
        // The caller's payload is left unchanged by recordEvent; the first accepted record makes
        // the sequence 1.
        assertEquals("""{"event":"check"}""", payload.toString())
        assertEquals(1, manager.state.getLong("sequence"))
        // A SQLite trigger that aborts every insert into the queue makes the next enqueue fail;
        // the vault's stored sequence stays at 1, so a failed insert does not use up a sequence
        // number.
        manager.store.writableDatabase.execSQL("CREATE TRIGGER refuse BEFORE INSERT ON queue BEGIN SELECT RAISE(ABORT, 'refused'); END")
        assertNotEquals(null, record("status"))
        assertEquals(1, manager.store.readVault(manager.scope).getLong("sequence"))
    }

    @Test
    fun theQueueLimitKeepsAReserveForEndAndStatus() {
        ready()
        // With 30000 queued entries an ordinary location is refused as storage_full, yet a status
        // still fits; nine more entries use up that reserve, and then even end is refused.
        fillQueue(30000)
        assertEquals("storage_full", record("location"))
        assertNull(record("status"))
        fillQueue(9)
        assertEquals("storage_full", record("end"))
    }

    @Test
    fun aQueuedValueDecryptsOnlyUnderItsScope() {
        ready()
        record("status")
        // Reads the raw encrypted blob of the only queued row.
        val value = manager.store.readableDatabase.rawQuery("SELECT value FROM queue", null).use { it.moveToFirst(); it.getBlob(0) }
        assertEquals("status", manager.store.decrypt(manager.scope, value).getJSONObject("record").getString("kind"))
        // The scope takes part in the AEAD check, so the same blob under another scope fails with
        // AEADBadTagException instead of decrypting.
        assertThrows(AEADBadTagException::class.java) { manager.store.decrypt("another", value) }
    }

    @Test
    fun endingARunThatNeverStartedNeedsANumericAttendanceSession() {
        ok(host.call("configure", settings()))
        ok(host.call("authorize", permit(attendance = "42")))
        // Under the permit with attendance "42", end is refused before anything is queued or sent.
        assertEquals("tracking_authorization_required", host.call("end").code)
        assertEquals(0, queued().size + host.server.received)
        ok(host.call("authorize", permit("lease-2")))
        // With the lease-2 permit, ending a run that never started succeeds, and the server
        // receives a start ahead of the end.
        assertTrue(ok(host.call("end")).getBoolean("ended"))
        assertEquals(listOf("start", "end"), accepted())
    }

    @Test
    fun startingAStartedRunRecordsServiceRecovered() {
        ready(start = true)
        ok(host.call("pause"))
        ok(host.call("start"))
        ok(host.call("sync"))
        // Pause records service_stopped; starting the already started run records
        // service_recovered before service_started.
        assertEquals(listOf("start", "service_started", "service_stopped", "service_recovered", "service_started"), accepted())
    }

    @Test
    fun startNeedsPreciseLocationAndAnOpenRun() {
        ok(host.call("configure", settings()))
        ok(host.call("authorize", permit()))
        // Without precise location permission start is refused; after end, the run cannot be
        // started again and gives tracking_end_pending.
        assertEquals("tracking_permission", host.call("start").code)
        ready(start = true)
        ok(host.call("end"))
        assertEquals("tracking_end_pending", host.call("start").code)
    }

    @Test
    fun statusStopsARunThatMayNoLongerCollect() {
        ready(start = true)
        // Revoking fine location makes status stop the run with permission_denied.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("permission_denied", ok(host.call("status")).getString("error"))
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        ok(host.call("start"))
        // A changed boot count makes status report clock_changed.
        Settings.Global.putInt(host.app.contentResolver, Settings.Global.BOOT_COUNT, 5)
        assertEquals("clock_changed", ok(host.call("status")).getString("error"))
        ok(host.call("authorize", permit(expires = "2026-01-01T08:00:05Z")))
        ok(host.call("start"))
        // Ten seconds later the permit has expired, so status stops the run with safety_cutoff and
        // the permit no longer allows a start.
        host.passTime(10_000)
        val status = ok(host.call("status"))
        assertEquals("safety_cutoff", status.getString("error"))
        assertFalse(status.getBoolean("active"))
        assertEquals("tracking_authorization_required", host.call("start").code)
    }
}

/** A phone that refuses to start the foreground service. */
@Config(application = RefusedServiceTest.RefusingApp::class)
class RefusedServiceTest : AppTest() {
    /**
     * Throws on every foreground service start, as the platform does when such a start is not
     * allowed.
     */
    class RefusingApp : Application() {
        override fun startForegroundService(service: Intent) = throw IllegalStateException("startForegroundService() not allowed")
    }

    @Test
    fun aRefusedServiceStartIsBackgroundRestricted() {
        ready()
        // The refused start becomes tracking_background_restricted, and the run is left inactive
        // with service_stopped.
        assertEquals("tracking_background_restricted", host.call("start").code)
        assertEquals("service_stopped", manager.state.getString("error"))
        assertFalse(manager.isActive())
    }
}
