package com.czappstudio.open_core_hr

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.beltetix.TrackingManager
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.jalvator.tracking.TrackingService
import devicekeystore.AndroidKeyStoreProvider
import hrserver.SyncServer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part under Robolectric, for the example and the tests: what Android and the device do
 * at process start, the services that Android runs, the user's grants and taps, the device's fixes
 * and motion, and the Dart side's channel calls. The app's own code does the rest.
 */
class Host(port: Int = 0, token: String = TOKEN) {
    companion object {
        const val TOKEN = "field-token"
        const val TRACKING = "open_core_hr/tracking"
        const val UPDATE = "open_core_hr/update"
    }

    val app: Application = org.robolectric.RuntimeEnvironment.getApplication()
    val server = SyncServer(port, token)
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    var service: ServiceController<TrackingService>? = null
    private var startId = 0
    private var answeredRequest: Any? = null

    /** A channel call's reply: a value, an error code, notImplemented, or none yet. */
    class Reply : MethodChannel.Result {
        @Volatile var done = false
        var value: Any? = null
        var code: String? = null
        var notImplemented = false
        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { code = errorCode; done = true }
        override fun notImplemented() { notImplemented = true; done = true }
        val json: JSONObject get() = JSONObject.wrap(value) as JSONObject
        override fun toString() = when {
            !done -> "pending"
            code != null -> "error $code"
            notImplemented -> "not_implemented"
            else -> JSONObject.wrap(value).toString()
        }
    }

    /** Process start: the keystore, WorkManager's start-up provider, a validated network; then the launcher activity. */
    fun start(): Host {
        AndroidKeyStoreProvider.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The Play Store is a host too: Play's own fake manager stands in for it (no update).
        activity.appUpdateManager = FakeAppUpdateManager(activity)
        return this
    }

    fun stop() {
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        service?.destroy()
        server.stop()
        val instance = TrackingManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(null) as TrackingManager?)?.store?.close()
        instance.set(null, null)
        for ((type, name) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance")) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** The Dart side's call; the reply once it came (or pending). */
    fun call(method: String, args: Any? = null, channel: String = TRACKING): Reply {
        val reply = Reply()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, args), reply)
        val until = System.currentTimeMillis() + 20_000
        while (!reply.done && System.currentTimeMillis() < until) {
            idle()
            // A system permission request or Play's update flow waits for the user: the reply comes later.
            if (shadowOf(activity).lastRequestedPermission !== answeredRequest || activity.pendingResult === reply) break
        }
        settle()
        return reply
    }

    fun call(method: String, args: JSONObject) = call(method, toJava(args))

    private fun toJava(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toJava(value.get(it)) }
        is JSONArray -> List(value.length()) { toJava(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        runServices()
        Thread.sleep(5)
    }

    /** Runs what is due: the main looper, the services, and the upload work until it rests. */
    fun settle() {
        val until = System.currentTimeMillis() + 10_000
        do idle() while (uploadBusy() && System.currentTimeMillis() < until)
        idle()
    }

    private fun uploadBusy() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("field-tracking-upload").get()
        .any { it.state == WorkInfo.State.RUNNING || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 0) }

    /** Android's part: the service is created once, gets each start, and is destroyed when stopped. */
    private fun runServices() {
        val application = shadowOf(app)
        while (true) {
            val stopped = application.nextStoppedService
            if (stopped != null) {
                if (stopped.component?.className == TrackingService::class.java.name) destroyService()
                continue
            }
            val started = application.nextStartedService ?: break
            if (started.component?.className != TrackingService::class.java.name) continue
            val controller = service ?: Robolectric.buildService(TrackingService::class.java, started).create().also { service = it }
            controller.get().onStartCommand(started, 0, ++startId)
        }
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) destroyService()
    }

    private fun destroyService() {
        service?.destroy()
        service = null
    }

    /** The user allows these permissions; a pending system request gets its result. */
    fun grant(vararg permissions: String) {
        shadowOf(app).grantPermissions(*permissions.map { if ('.' in it) it else "android.permission.$it" }.toTypedArray())
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null && request !== answeredRequest) {
            answeredRequest = request
            val grants = request.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray()
            // As Android delivers it: the permission controller's result, dispatched to the activity.
            val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants)
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, android.app.Activity.RESULT_OK, data)
        }
        settle()
    }

    /** A GPS fix taken [ageMs] ago. */
    fun location(latitude: Double, longitude: Double, accuracy: Float, speed: Float? = null, ageMs: Long = 0) =
        Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            speed?.let { this.speed = it }
            time = System.currentTimeMillis() - ageMs
            elapsedRealtimeNanos = (SystemClock.elapsedRealtime() - ageMs) * 1_000_000L
        }

    /** The device reports a fix taken [ageMs] ago. */
    fun fix(latitude: Double, longitude: Double, accuracy: Float, speed: Float? = null, ageMs: Long = 0) {
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location(latitude, longitude, accuracy, speed, ageMs))
        settle()
    }

    /** The device reports a transition into [activityType]; returns how many requests heard it. */
    fun motion(activityType: Int): Int = ActivityRecognitionClient.report(app, activityType, SystemClock.elapsedRealtimeNanos()).also { settle() }

    /** The user taps the notification's "Stop tracking". */
    fun tapEnd() {
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        notification.actions.first { it.title == "Stop tracking" }.actionIntent.send()
        settle()
    }

    /** Time passes. */
    fun passTime(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    fun records(): JSONObject = synchronized(server.accepted) {
        JSONObject().put("received", server.received)
            .put("accepted", JSONArray(server.accepted.values.map { JSONObject().put("kind", it.getString("kind")).put("sequence", it.getLong("sequence")) }))
    }
}
