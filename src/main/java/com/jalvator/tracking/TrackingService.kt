/*
 * Runs a foreground service that records location for a work session and tunes how often the fused
 * location provider reports. onCreate shows the ongoing notification and registers for battery,
 * power-save, location-provider, network and activity-transition signals, then posts startupTask.
 * Broadcasts and network changes re-post that task after a short delay, and movement intents
 * arrive through onStartCommand. All of these lead to refreshLocationRequests, which builds a
 * request from the engine's profile and the stationary state and re-registers the shared callback
 * only when the request changes.
 */
package com.jalvator.tracking

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import app.beltetix.LocationCallbackHandler
import app.beltetix.TrackingManager
import app.beltetix.TrackingPermissions

import java.util.concurrent.Executors

/** Foreground service: movement-aware location collection and status notification. */
class TrackingService : Service() {
    /**
     * stationarySince is an elapsedRealtime timestamp, with 0 meaning no stationary period.
     * lastRequestKey holds the last applied request parameters, so identical refreshes are
     * skipped.
     */
    lateinit var engine: TrackingManager; private lateinit var locationClient: FusedLocationProviderClient; var stationarySince: Long = 0; var lastUpdateTime = 0L; var lastStartTime = 0L; private val handler = Handler(Looper.getMainLooper()); private val boot = Executors.newSingleThreadExecutor(); var movementState = "unknown"; private var lastRequestKey = ""
    /**
     * The same instance is passed to both requestLocationUpdates and removeLocationUpdates, so
     * removal matches the earlier registration.
     */
    private val callback = LocationCallbackHandler(this)
    /**
     * Removing before posting collapses a burst of battery, power-save or provider broadcasts into
     * one refresh, run 500 ms after the last broadcast.
     */
    private val stateReceiver = object : BroadcastReceiver() { override fun onReceive(context: Context, intent: Intent) { handler.removeCallbacks(startupTask); handler.postDelayed(startupTask, 500) } }
    private val networkCallback = object : ConnectivityManager.NetworkCallback() { override fun onAvailable(network: Network) { handler.removeCallbacks(startupTask); handler.postDelayed(startupTask, 2_000) } }
    /**
     * Stationary means at least 120000 ms since stationarySince. The power-saver doubling binds
     * only to the moving branch. For example, a profile interval of 10 with saver on gives 20 s, a
     * 20000 ms interval, a 40000 ms max delay and the key "20:5.0:false:true". A stationary
     * request uses balanced power and no minimum distance.
     */
    fun refreshLocationRequests() { if (!engine.isActive()) return; if (!TrackingPermissions.hasPreciseLocation(this)) { engine.stopWithReason("permission_denied"); return }; val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager; val saver = powerManager.isPowerSaveMode; val stationary = stationarySince != 0L && SystemClock.elapsedRealtime() - stationarySince >= 120000; if (stationary) movementState = "stationary"; val profile = engine.profileSummary(); val intervalSeconds = if (stationary) profile.optLong("stationary_seconds", 180) else profile.optLong("interval_seconds", 10) * if (saver) 2 else 1; val distance = profile.optDouble("distance_metres", 5.0).toFloat(); val key = "$intervalSeconds:$distance:$stationary:$saver"; if (key == lastRequestKey) return; lastRequestKey = key; locationClient.removeLocationUpdates(callback); val intervalMillis = intervalSeconds * 1000L; val request = LocationRequest.Builder(if (stationary) Priority.PRIORITY_BALANCED_POWER_ACCURACY else Priority.PRIORITY_HIGH_ACCURACY, intervalMillis).setMinUpdateIntervalMillis(intervalMillis).setMinUpdateDistanceMeters(if (stationary) 0f else distance).setMaxUpdateDelayMillis(intervalMillis * 2).setWaitForAccurateLocation(false).build(); try { if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) { engine.stopWithReason("permission_denied"); return }; locationClient.requestLocationUpdates(request, callback, Looper.getMainLooper()).addOnFailureListener { if (engine.isActive()) engine.stopWithReason("permission_denied") } } catch (e: SecurityException) { engine.stopWithReason("permission_denied") } }
    /**
     * refreshLocationRequests already returns early when the key is unchanged, so repeated
     * triggers cost little.
     */
    private val startupTask = object : Runnable { override fun run() { if (!engine.isActive() || !engine.isCollecting()) return; refreshLocationRequests() } }
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * The "end" action sends an intent with action "end" back to this service. If startForeground
     * fails, the method returns before registering anything. Activity transitions are delivered to
     * MotionReceiver through request code 412, and that PendingIntent is mutable so results can be
     * added to it. A missing recognition permission silently skips transitions.
     */
    override fun onCreate() { super.onCreate(); engine = TrackingManager.shared(this); locationClient = LocationServices.getFusedLocationProviderClient(this); val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager; manager.createNotificationChannel(NotificationChannel("field_tracking", engine.label("title", "Work-session location"), NotificationManager.IMPORTANCE_LOW)); val pendingOpen = PendingIntent.getActivity(this, 410, packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT); val pendingEnd = PendingIntent.getService(this, 411, Intent(this, TrackingService::class.java).setAction("end"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT); val notification = Notification.Builder(this, "field_tracking").setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle(engine.label("title", "Work-session location")).setContentText(engine.label("body", "Recording your work route. Open to review status.")).setContentIntent(pendingOpen).setOngoing(true).setOnlyAlertOnce(true).addAction(Notification.Action.Builder(null, engine.label("end", "Stop tracking"), pendingEnd).build()).build(); try { startForeground(410, notification) } catch (error: Exception) { engine.stopWithReason("service_stopped"); stopSelf(); return }; val filter = IntentFilter(); filter.addAction(Intent.ACTION_BATTERY_CHANGED); filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED); filter.addAction("android.location.PROVIDERS_CHANGED"); if (Build.VERSION.SDK_INT >= 33) registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED) else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(stateReceiver, filter); (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(networkCallback); if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) { val transitions = listOf(DetectedActivity.STILL, DetectedActivity.WALKING, DetectedActivity.RUNNING, DetectedActivity.ON_BICYCLE, DetectedActivity.IN_VEHICLE).map { ActivityTransition.Builder().setActivityType(it).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build() }; try { val client = ActivityRecognition.getClient(this); val pending = PendingIntent.getBroadcast(this, 412, Intent(this, MotionReceiver::class.java), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT); client.requestActivityTransitionUpdates(ActivityTransitionRequest(transitions), pending) } catch (e: SecurityException) {} }; TrackingManager.recordEvent(engine, "service_started"); handler.post(startupTask) }
    /**
     * A null intent, as on a sticky restart, skips both action checks and falls through to the
     * active and collecting check. A "stationary" extra backdates stationarySince by 120000 ms, so
     * the next refresh treats the device as stationary at once. Any other value clears it to 0.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int { if (intent?.getAction() == "end") { engine.stopTracking(); stopSelf(); return Service.START_NOT_STICKY }; if (!engine.isActive() || !engine.isCollecting()) { engine.stopWithReason("safety_cutoff"); stopSelf(); return Service.START_NOT_STICKY }; if (intent?.hasExtra("movement") == true) { movementState = intent.getStringExtra("movement") ?: "unknown"; stationarySince = if (movementState == "stationary") SystemClock.elapsedRealtime() - 120000 else 0 }; refreshLocationRequests(); return Service.START_STICKY }
    /**
     * The try blocks cover a failed onCreate, where unregisterReceiver would throw because nothing
     * was registered. The transition PendingIntent is rebuilt with the same request code and
     * target so it matches the registered one.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); if (::locationClient.isInitialized) locationClient.removeLocationUpdates(callback); try { unregisterReceiver(stateReceiver) } catch (e: Exception) {}; try { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallback) } catch (e: Exception) {}; if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) try { val client = ActivityRecognition.getClient(this); val pending = PendingIntent.getBroadcast(this, 412, Intent(this, MotionReceiver::class.java), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT); client.removeActivityTransitionUpdates(pending) } catch (e: SecurityException) {}; boot.shutdown(); super.onDestroy() }
}
