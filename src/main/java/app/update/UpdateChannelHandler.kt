package app.update

import android.util.Log
import app.listeners.UpdateCheckFailureListener
import com.czappstudio.open_core_hr.MainActivity
import com.google.android.gms.tasks.OnFailureListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Answers Flutter method-channel calls about Play in-app updates and also acts as the failure
 * listener for the immediate-update request. checkForUpdate replies directly through a success and
 * failure listener pair. startImmediateUpdate parks its result on the activity's pendingResult, so
 * that UpdateResultCallback, onFailure or later activity code can complete it. Each completion
 * shown here also clears that field. Both calls need the activity's appUpdateManager to be set.
 */
class UpdateChannelHandler(private val activity: MainActivity) : MethodChannel.MethodCallHandler, OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.e(
            "MainActivity",
            "Failed to get update info: ${e.message}"
        )
        // The safe call makes this a no-op when no immediate-update request is waiting.
        activity.pendingResult?.error("UPDATE_FAILED", "Failed to get update info: ${e.message}", null)
        // Clearing the field stops any later callback from answering the same Flutter result a
        // second time.
        activity.pendingResult = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "checkForUpdate" -> {
                val manager = activity.appUpdateManager
                if (manager == null) {
                    Log.e("MainActivity", "AppUpdateManager not initialized")
                    // A missing manager is reported as false here, whereas startImmediateUpdate
                    // reports it as a NO_MANAGER error.
                    result.success(false)
                    return
                }
                manager.appUpdateInfo
                    .addOnSuccessListener(UpdateCheckResultHandler(result, 0))
                    .addOnFailureListener(UpdateCheckFailureListener(result, 5))
            }
            // Starts Play's immediate update flow. The result is kept on the activity
            // as `pendingResult` so that later callbacks can resolve it.
            "startImmediateUpdate" -> {
                val manager = activity.appUpdateManager
                if (manager == null) {
                    Log.e("MainActivity", "AppUpdateManager not initialized")
                    result.error("NO_MANAGER", "AppUpdateManager not initialized", null)
                    return
                }
                // The result is stored before the listeners are attached, so either callback can
                // find it even if the task has already finished.
                activity.pendingResult = result
                manager.appUpdateInfo
                    .addOnSuccessListener(UpdateResultCallback(activity, manager))
                    .addOnFailureListener(UpdateChannelHandler(activity))
            }
            else -> result.notImplemented()
        }
    }
}
