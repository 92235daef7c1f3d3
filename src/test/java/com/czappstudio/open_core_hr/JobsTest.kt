package com.czappstudio.open_core_hr

import android.Manifest
import android.app.Activity
import android.content.IntentSender
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One short test a job, from the app's start through the channels, the service and WorkManager. */
class JobsTest : AppTest() {
    @Test
    fun configureSwitchesToTheAccountsScope() {
        assertEquals("access_denied", host.call("configure", settings(account = "0")).code)
        assertFalse(ok(host.call("configure", settings())).getBoolean("active"))
        assertEquals(Host.TOKEN, manager.store.readVault(manager.scope).getString("token"))
        assertEquals(manager.scope, manager.store.readVault("current").getString("scope"))
    }

    @Test
    fun identityKeepsOneInstallationId() {
        val first = ok(host.call("identity"))
        assertEquals("android", first.getString("platform"))
        assertEquals(first.getString("installation_id"), ok(host.call("identity")).getString("installation_id"))
    }

    @Test
    fun authorizeTakesThePermit() {
        ok(host.call("configure", settings()))
        val status = ok(host.call("authorize", permit()))
        assertEquals("lease-1", status.getString("lease_id"))
        assertEquals(42, status.getInt("attendance_session_id"))
    }

    @Test
    fun startRecordsTheStartAndRunsTheService() {
        assertEquals("tracking_authorization_required", host.call("start").code)
        val status = ready(start = true)
        assertTrue(status.getBoolean("active") && status.getBoolean("started") && status.getBoolean("pending_start"))
        assertEquals("2026-01-01T08:00:00.000Z", status.getString("started_at"))
        assertNotNull(shadowOf(host.service!!.get()).lastForegroundNotification)
    }

    @Test
    fun pauseStopsCollectingWithoutEndingTheRun() {
        ready(start = true)
        val status = ok(host.call("pause"))
        assertFalse(status.getBoolean("active") || status.getBoolean("ended") || status.has("error"))
        assertNull(host.service)
    }

    @Test
    fun endRecordsTheEnd() {
        ready(start = true)
        val status = ok(host.call("end"))
        assertTrue(status.getBoolean("ended"))
        assertNull(host.service)
        assertEquals("end", accepted().last())
    }

    @Test
    fun detachDropsTheTokenAndTheScope() {
        ready(start = true)
        val scope = manager.scope
        assertEquals(0, ok(host.call("detach")).length())
        assertFalse(manager.store.readVault(scope).has("token"))
        assertFalse(ok(host.call("status")).has("lease_id"))
        assertNull(host.service)
    }

    private fun rejectedFix(): JSONObject {
        ready(start = true)
        host.server.accuracyLimit = 50.0
        host.fix(52.52, 13.405, 500f)
        return ok(host.call("sync"))
    }

    @Test
    fun syncUploadsTheQueue() {
        ready(start = true)
        host.fix(52.52, 13.405, 12f)
        assertEquals(queued().size, ok(host.call("status")).getInt("pending"))
        val status = ok(host.call("sync"))
        assertEquals(0, status.getInt("pending"))
        assertTrue(status.has("last_ack"))
        assertTrue("location" in accepted())
    }

    @Test
    fun statusShowsRejections() {
        val status = rejectedFix()
        assertEquals(1, status.getInt("attention"))
        val rejection = status.getJSONArray("rejections").getJSONObject(0)
        assertEquals("location", rejection.getString("kind"))
        assertEquals("low_accuracy", rejection.getString("error"))
        assertTrue(status.getJSONObject("health").getBoolean("precise"))
    }

    @Test
    fun discardDeletesRejectedRows() {
        rejectedFix()
        assertEquals(0, ok(host.call("discard")).getInt("attention"))
    }

    @Test
    fun lifecycleRecordsHealth() {
        ready(start = true)
        ok(host.call("lifecycle", JSONObject().put("foreground", false)))
        val record = queued().last()
        assertEquals("background", record.getString("event"))
        assertEquals("wifi", record.getJSONObject("health").getString("network"))
    }

    @Test
    fun permissionsAndRequestPermission() {
        assertFalse(ok(host.call("permissions")).getBoolean("precise_location"))
        val reply = host.call("requestPermission", JSONObject().put("id", "location"))
        assertFalse(reply.done)
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(reply.json.getBoolean("precise_location"))
        assertEquals(
            setOf("location", "precise_location", "background_location", "notifications", "motion", "location_services"),
            ok(host.call("permissions")).keys().asSequence().toSet(),
        )
    }

    @Test
    fun settingsOpensTheAppsPage() {
        assertEquals(0, ok(host.call("settings")).length())
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:${host.app.packageName}", intent.dataString)
    }

    @Test
    fun theServiceQueuesFixes() {
        ready(start = true)
        host.fix(52.52, 13.405, 12f, speed = 1.4f)
        val record = queued().single { it.getString("kind") == "location" }
        assertEquals(52.52, record.getDouble("latitude"), 1e-9)
        assertEquals("walking", record.getString("movement"))
    }

    @Test
    fun theNotificationsStopActionEndsTheRun() {
        ready(start = true)
        host.tapEnd()
        assertTrue(manager.state.getBoolean("ended"))
        assertNull(host.service)
    }

    @Test
    fun aMotionTransitionReachesTheService() {
        ready(start = true)
        assertEquals(1, host.motion(DetectedActivity.STILL))
        assertEquals("stationary", host.service!!.get().movementState)
    }

    @Test
    fun theUploadWorkerSendsTheQueue() {
        ready(start = true)
        assertEquals("start", accepted().first())
        val work = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("field-tracking-upload").get()
        assertEquals(WorkInfo.State.SUCCEEDED, work.single().state)
    }

    private val store get() = host.activity.appUpdateManager as FakeAppUpdateManager

    private fun update(method: String) = host.call(method, null, Host.UPDATE)

    @Test
    fun checkForUpdateAsksTheStore() {
        assertEquals(false, update("checkForUpdate").value)
        store.setUpdateAvailable(2)
        assertEquals(true, update("checkForUpdate").value)
    }

    @Test
    fun startImmediateUpdateStartsTheFlowAndAnswersWithItsResult() {
        assertEquals("NO_UPDATE", update("startImmediateUpdate").code)
        store.setUpdateAvailable(2)
        val reply = update("startImmediateUpdate")
        assertFalse(reply.done)
        assertTrue(store.isImmediateFlowVisible)
        shadowOf(host.activity).callOnActivityResult(MainActivity.updateRequestCode, Activity.RESULT_OK, null)
        assertEquals(true, reply.value)
        assertNull(host.activity.pendingResult)
    }

    @Test
    fun updateFailures() {
        val fake = store
        fake.setUpdateAvailable(2)
        host.activity.appUpdateManager = object : AppUpdateManager by fake {
            override fun startUpdateFlowForResult(info: AppUpdateInfo, activity: Activity, options: AppUpdateOptions, code: Int): Boolean =
                throw IntentSender.SendIntentException("flow refused")
        }
        assertEquals("UPDATE_FAILED", update("startImmediateUpdate").code)
        host.activity.appUpdateManager = object : AppUpdateManager by fake {
            override fun getAppUpdateInfo() = Tasks.forException<AppUpdateInfo>(IllegalStateException("no store"))
        }
        assertEquals(false, update("checkForUpdate").value)
        assertEquals("UPDATE_FAILED", update("startImmediateUpdate").code)
        host.activity.appUpdateManager = null
        assertEquals("NO_MANAGER", update("startImmediateUpdate").code)
        assertEquals(false, update("checkForUpdate").value)
    }
}
