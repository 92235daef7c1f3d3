/*
 * Bridges a Flutter method channel to the native tracking layer. `requestPermission` and
 * `settings` run on the main thread against the current activity. Every other method runs on one
 * of two single-thread executors, and its reply is posted back to the main looper through
 * `attach`. The activity and the one pending permission reply are set and cleared by the activity
 * lifecycle callbacks. A permission call is answered later in `onRequestPermissionsResult` with a
 * fresh snapshot of all permissions.
 */
package app.beltetix

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class TrackingPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener {
  private lateinit var channel: MethodChannel
  private lateinit var context: Context
  /**
   * Lazy, so `context` is set in `onAttachedToEngine` before the first use, which happens on an
   * executor thread.
   */
  private val tracker by lazy { TrackingManager.shared(context) }
  private var activity: Activity? = null
  private var activityBinding: ActivityPluginBinding? = null
  private var pendingResult: MethodChannel.Result? = null
  /**
   * Each posted reply checks this flag, so replies that arrive after `onDetachedFromEngine` fail
   * with `engine_detached` instead.
   */
  @Volatile private var attached = false
  private val mainHandler = Handler(Looper.getMainLooper())
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * `sync` gets its own queue so a slow sync does not hold up status or configure calls, while
   * syncs still run one at a time.
   */
  private val syncExecutor = Executors.newSingleThreadExecutor()

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    attached = true
    channel = MethodChannel(binding.binaryMessenger, "open_core_hr/tracking")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Arguments that are not a map become an empty object, so every `opt*` read below returns its
    // default.
    val args = JSONObject((call.arguments as? Map<*, *>) ?: emptyMap<String, Any>())
    if (call.method == "requestPermission") {
      val id = args.optString("id")
      val host = activity
      // Without a foreground activity, neither a dialog nor a settings screen can be shown.
      if (host == null) {
        result.error("tracking_background_restricted", null, null)
        return
      }
      // Only one reply slot exists, so a second request would overwrite the first caller's result.
      if (pendingResult != null) {
        result.error("permission_request_busy", null, null)
        return
      }
      val preferences = context.getSharedPreferences("tracking_permissions", Context.MODE_PRIVATE)
      // The flag is read before it is set. The first call for an id always gets the dialog, and
      // later calls only get it while the system still offers a rationale.
      val alreadyAsked = preferences.getBoolean(id, false)
      preferences.edit().putBoolean(id, true).apply()
      // The list is empty when the OS needs no runtime grant, or when notifications are already
      // granted. An empty list goes to the settings intent below.
      val permissions = when (id) {
        "location" -> arrayOf(
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION,
        )
        "precise_location" -> arrayOf(
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION,
        )
        "background_location" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
          emptyArray()
        }
        "notifications" -> if (
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
          !(host.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        ) {
          arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
          emptyArray()
        }
        "motion" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
        } else {
          emptyArray()
        }
        else -> emptyArray()
      }
      // Once asked and permanently denied, the system dialog no longer shows, so open settings instead
      if (permissions.isNotEmpty() && (!alreadyAsked || permissions.any { host.shouldShowRequestPermissionRationale(it) })) {
        pendingResult = result
        // The request code is matched in `onRequestPermissionsResult`, which answers this call;
        // nothing is replied here.
        host.requestPermissions(permissions, 9341)
        return
      }
      // Reached when there is nothing to request or the dialog would not show. For example,
      // `background_location` below Q opens the app details page.
      val intent = when (id) {
        "location_services" -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        "notifications" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
      }
      host.startActivity(intent)
      return result.success(mapOf("settings_opened" to true))
    }
    if (call.method == "settings") {
      try {
        // With no activity nothing is opened, but success is still returned.
        activity?.startActivity(
          Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
        )
        result.success(emptyMap<String, Any>())
      } catch (_: Exception) {
        result.error("storage_error", "storage_error", null)
      }
      return
    }
    // Read on the main thread before hopping to a worker. This way `start` depends on whether an
    // activity existed when it was called.
    val canStart = activity != null
    (if (call.method == "sync") syncExecutor else executor).execute {
      // Separates an unknown method from a branch whose value is null.
      var notImplemented = false
      try {
        // Mutating branches return a fresh status snapshot, so Dart sees the state after the
        // change.
        val value = when (call.method) {
          "status" -> tracker.statusSnapshot()
          "configure" -> tracker.updateSettings(args).let { tracker.statusSnapshot() }
          "identity" -> tracker.deviceSnapshot()
          "authorize" -> tracker.applyPermit(args).let { tracker.statusSnapshot() }
          "start" -> if (!canStart) throw IllegalStateException("tracking_background_restricted") else tracker.startTracking().let { tracker.statusSnapshot() }
          "pause" -> tracker.onServiceStopped().let { tracker.statusSnapshot() }
          "end" -> tracker.stopTracking().let { tracker.statusSnapshot() }
          "detach" -> tracker.clearSession().let { JSONObject() }
          "discard" -> tracker.discardRejected().let { tracker.statusSnapshot() }
          "lifecycle" -> tracker.reportHealth(if (args.optBoolean("foreground")) "foreground" else "background").let { tracker.statusSnapshot() }
          "sync" -> {
            // The retry hook runs before the upload, on the sync executor.
            tracker.retryIfNetworkError()
            tracker.syncRecords()
            tracker.statusSnapshot()
          }
          "permissions" -> TrackingPermissions.snapshot(context)
          else -> {
            notImplemented = true
            null
          }
        }
        if (notImplemented) {
          attach(result) { result.notImplemented() }
        } else {
          // The conversion runs on the worker thread; only the finished reply is posted.
          val reply = jsonToJava(value)
          attach(result) { result.success(reply) }
        }
      } catch (error: Exception) {
        // Only short lowercase underscore messages become error codes. For example,
        // `tracking_background_restricted` from `start` passes, while `Index 5 out of bounds`
        // becomes `storage_error`.
        val code = error.message?.takeIf { it.matches(Regex("[a-z_]{3,60}")) } ?: "storage_error"
        attach(result) { result.error(code, code, null) }
      }
    }
  }

  /**
   * All executor replies go through here, because Flutter results must be delivered on the
   * platform thread.
   */
  private fun attach(result: MethodChannel.Result, action: () -> Unit) {
    mainHandler.post {
      if (attached) action() else result.error("engine_detached", "engine_detached", null)
    }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityBinding = binding
    activity = binding.activity
    // Without this listener, the outcome of the permission dialog never reaches `pendingResult`.
    binding.addRequestPermissionsResultListener(this)
  }

  /**
   * Unlike `onDetachedFromActivity`, this leaves `pendingResult` in place.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    activityBinding?.removeRequestPermissionsResultListener(this)
    activityBinding = null
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    onDetachedFromActivityForConfigChanges()
    // A permanent detach fails the waiting call so the Dart side does not wait forever.
    pendingResult?.error("permission_request_interrupted", null, null)
    pendingResult = null
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grants: IntArray,
  ): Boolean {
    // Returning false lets other listeners handle their own request codes.
    if (requestCode != 9341) {
      return false
    }
    val result = pendingResult
    pendingResult = null
    // The `grants` array is ignored; the caller always gets the full permission snapshot.
    result?.success(jsonToJava(TrackingPermissions.snapshot(context)))
    return true
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // `shutdown` still runs queued tasks, but their replies see `attached` false and fail.
    channel.setMethodCallHandler(null)
    attached = false
    executor.shutdown()
    syncExecutor.shutdown()
  }

  private companion object {
    /**
     * Converts recursively into types the channel codec accepts. For example, `{"a":[1,null]}`
     * becomes `mapOf("a" to listOf(1, null))`, and `JSONObject.NULL` becomes null.
     */
    fun jsonToJava(value: Any?): Any? {
      return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { jsonToJava(value.opt(it)) }
        is JSONArray -> List(value.length()) { jsonToJava(value.opt(it)) }
        else -> value
      }
    }
  }
}
