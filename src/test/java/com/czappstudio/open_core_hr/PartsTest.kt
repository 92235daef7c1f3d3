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
import androidx.work.ForegroundInfo
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.model.WorkSpec
import com.google.android.gms.location.LocationResult
import com.jalvator.tracking.UploadWorker
import io.flutter.plugin.common.MethodCall
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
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
import work.sync.Processor
import work.sync.WorkForegroundUpdater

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
        val work = WorkManagerImpl.getInstance(context)
        val specs = List(2) { WorkSpec(UUID.randomUUID().toString(), UploadWorker::class.java.name).copy(generation = it) }
        val finished = WorkSpec(UUID.randomUUID().toString(), UploadWorker::class.java.name).apply { state = WorkInfo.State.SUCCEEDED }
        // Room refuses the main thread, and WorkManager runs this on its own.
        val background = Executors.newSingleThreadExecutor()
        background.submit { (specs + finished).forEach(work.workDatabase.workSpecDao()::insertWorkSpec) }.get()
        val processor = Processor(context)
        specs.forEach { processor.enqueuedWorkMap[it.id] = WorkerWrapper.Builder(context, work.configuration, work.workTaskExecutor, work.processor, work.workDatabase, it, emptyList()).build() }
        val info = ForegroundInfo(7, Notification.Builder(context, "work").build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        val updater = WorkForegroundUpdater(processor, work.workDatabase.workSpecDao())
        fun move(id: String) = background.submit(Callable { TaskAction(0, updater, UUID.fromString(id), info, context).invoke() }).get()
        move(specs[1].id)
        val lock = processor.foregroundLock!!
        assertTrue(lock.isHeld)
        assertEquals(setOf(specs[1].id), processor.foregroundWorkMap.keys)
        assertEquals(setOf(specs[0].id), processor.enqueuedWorkMap.keys)
        val start = shadowOf(context).nextStartedService
        assertEquals("ACTION_START_FOREGROUND" to specs[1].id, start.action to start.getStringExtra("KEY_WORKSPEC_ID"))
        val notify = shadowOf(context).nextStartedService
        assertEquals("ACTION_NOTIFY", notify.action)
        assertEquals(listOf(7, 1), listOf(notify.getIntExtra("KEY_NOTIFICATION_ID", 0), notify.getIntExtra("KEY_GENERATION", 0)))
        move(specs[0].id)
        assertSame(lock, processor.foregroundLock)
        for (id in listOf(UUID.randomUUID().toString(), finished.id)) {
            assertTrue(assertThrows(ExecutionException::class.java) { move(id) }.cause!!.message!!.startsWith("Calls to setForegroundAsync()"))
        }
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
