package com.czappstudio.open_core_hr

import android.app.Notification
import android.content.pm.ServiceInfo
import android.provider.Settings
import app.beltetix.LocationCallbackHandler
import app.coroutines.SemaphoreSuspension
import app.sync.CreateSegmentRef
import app.sync.CreateSegmentRefAlt
import app.sync.SemaphoreAndMutexWaiterBase
import app.sync.SemaphoreCancelHandler
import app.sync.SemaphoreImpl
import app.sync.SemaphoreSegment
import app.sync.SemaphoreSuspendFactory
import com.google.android.gms.location.LocationResult
import g2.V_2
import g2.g_2
import io.flutter.plugin.common.MethodCall
import java.util.UUID
import o2.WorkSpecs
import o2.o_2
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import work.sync.TaskAction
import work.sync.m_2

/** The service's fix filter, the plugin's own rules, and the library pieces. */
class PartsTest : AppTest() {
    @Test
    fun theServiceDropsFixesItCannotTrust() {
        ready(start = true)
        host.passTime(10_000)
        val fixes = listOf(
            host.location(1.0, 1.0, 10f, ageMs = -1_000),
            host.location(1.0, 1.0, 10f, ageMs = 120_001),
            host.location(1.0, 1.0, 0f),
            host.location(1.0, 1.0, 10f, ageMs = 15_000),
            host.location(2.0, 2.0, 10f, speed = 9f),
            host.location(3.0, 3.0, 10f, speed = 1f),
        )
        LocationCallbackHandler(host.service!!.get()).onLocationResult(LocationResult(fixes))
        assertEquals(listOf("vehicle", "walking"), queued().filter { it.getString("kind") == "location" }.map { it.getString("movement") })
    }

    @Test
    fun aFixThatCannotBeQueuedStopsTheRun() {
        ready(start = true)
        fillQueue(30000)
        host.fix(1.0, 1.0, 10f)
        assertEquals("storage_full", manager.state.getString("error"))
        assertNull(host.service)
    }

    @Test
    fun aFixAfterTheRunMayNoLongerCollectStopsIt() {
        ready(start = true)
        Settings.Global.putInt(host.app.contentResolver, Settings.Global.BOOT_COUNT, 5)
        host.passTime(10_000)
        host.fix(2.0, 2.0, 10f)
        assertEquals("safety_cutoff", manager.state.getString("error"))
    }

    @Test
    fun withoutAnActivityNothingStartsOrAsks() {
        ready()
        host.activity.flutterEngine!!.plugins.detachFromActivity()
        assertEquals("tracking_background_restricted", host.call("start").code)
        assertEquals("tracking_background_restricted", host.call("requestPermission", JSONObject().put("id", "location")).code)
    }

    @Test
    fun onlyPlainCodesPassAsErrors() {
        assertEquals("storage_error", host.call("configure", JSONObject()).code)
        assertEquals("storage_error", host.call("authorize", permit().put("server_time", "soon")).code)
    }

    @Test
    fun requestPermissionIsOneAtATimeThenOpensSettings() {
        val first = host.call("requestPermission", JSONObject().put("id", "location"))
        assertEquals("permission_request_busy", host.call("requestPermission", JSONObject().put("id", "motion")).code)
        host.grant()
        assertFalse(first.json.getBoolean("location"))
        assertTrue(ok(host.call("requestPermission", JSONObject().put("id", "location"))).getBoolean("settings_opened"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.activity).nextStartedActivity.action)
        ok(host.call("requestPermission", JSONObject().put("id", "location_services")))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.activity).nextStartedActivity.action)
    }

    @Test
    fun repliesAfterTheEngineDetachedSayEngineDetached() {
        val reply = Host.Reply()
        host.activity.flutterEngine!!.dartExecutor.binaryMessenger.send(Host.TRACKING, MethodCall("status", null), reply)
        host.controller.pause().stop().destroy()
        repeat(100) { if (!reply.done) host.settle() }
        assertEquals("engine_detached", reply.code)
    }

    @Test
    fun taskActionMovesARunningWorkerIntoTheForeground() {
        val context = host.app
        val specs = List(2) { o_2(UUID.randomUUID().toString(), o_2.State(false), it) }
        val processor = g_2(context)
        specs.forEach { processor.g[it.a] = V_2(it) }
        val info = f2.o_2(7, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, Notification.Builder(context, "work").build())
        val updater = m_2(processor, WorkSpecs(specs + o_2("done", o_2.State(true))))
        TaskAction(0, updater, UUID.fromString(specs[1].a), info, context).invoke()
        val lock = processor.a!!
        assertTrue(lock.isHeld)
        assertEquals(setOf(specs[1].a), processor.f.keys)
        assertEquals(setOf(specs[0].a), processor.g.keys)
        val start = shadowOf(context).nextStartedService
        assertEquals("ACTION_START_FOREGROUND" to specs[1].a, start.action to start.getStringExtra("KEY_WORKSPEC_ID"))
        val notify = shadowOf(context).nextStartedService
        assertEquals("ACTION_NOTIFY", notify.action)
        assertEquals(listOf(7, 1), listOf(notify.getIntExtra("KEY_NOTIFICATION_ID", 0), notify.getIntExtra("KEY_GENERATION", 0)))
        TaskAction(0, updater, UUID.fromString(specs[0].a), info, context).invoke()
        assertSame(lock, processor.a)
        assertThrows(IllegalStateException::class.java) { TaskAction(0, updater, UUID.randomUUID(), info, context).invoke() }
        assertThrows(IllegalStateException::class.java) { TaskAction(0, m_2(processor, WorkSpecs(listOf(o_2(specs[0].a, o_2.State(true))))), UUID.fromString(specs[0].a), info, context).invoke() }
    }

    @Test
    fun theSemaphorePieces() {
        val previous = SemaphoreSegment(1, null, 0)
        val segment = CreateSegmentRef.instance.invoke(2L, previous) as SemaphoreSegment
        assertEquals(2L to previous, segment.id to segment.prev)
        assertEquals(3L, (CreateSegmentRefAlt.instance.invoke(3L, null) as SemaphoreSegment).id)
        val semaphore = SemaphoreImpl(0).apply { owner = "holder" }
        SemaphoreCancelHandler(semaphore, SemaphoreAndMutexWaiterBase<Unit>(), 0).invoke(null)
        assertEquals(1 to "holder", semaphore.availablePermits to semaphore.owner)
        SemaphoreCancelHandler(semaphore, SemaphoreAndMutexWaiterBase<Unit>(), 1).invoke(null)
        assertEquals(2 to null, semaphore.availablePermits to semaphore.owner)
        val suspension = SemaphoreSuspendFactory(semaphore).invoke(null, "value", null) as SemaphoreSuspension
        assertEquals(Triple(1, semaphore, "value"), Triple(suspension.kind, suspension.semaphore, suspension.value))
        assertThrows(ClassCastException::class.java) { SemaphoreSuspendFactory(semaphore).invoke(Any(), "value", null) }
    }
}
