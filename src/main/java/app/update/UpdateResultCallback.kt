package app.update

import android.util.Log
import com.czappstudio.open_core_hr.MainActivity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * The success callback for startImmediateUpdate. It launches Play's immediate update flow only
 * when an update is available and the immediate type is allowed. Otherwise, it fails the pending
 * Flutter result with NO_UPDATE. When the flow starts, pendingResult stays set, because the
 * outcome returns to the activity under MainActivity.updateRequestCode. A thrown error or a
 * missing update answers and clears pendingResult instead.
 */
class UpdateResultCallback(private val activity: MainActivity, private val manager: AppUpdateManager) : Function1<AppUpdateInfo, Unit> {
    override fun invoke(updateInfo: AppUpdateInfo) {
        // An update can be available even when immediate installs are not allowed, so both
        // conditions are checked.
        if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && updateInfo.isUpdateTypeAllowed(
                AppUpdateType.IMMEDIATE)) {
            try {
                manager.startUpdateFlowForResult(
                    updateInfo,
                    activity,
                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                    MainActivity.updateRequestCode,
                )
            } catch (e: Exception) {
                Log.e(
                    "MainActivity",
                    "Failed to start update flow: ${e.message}"
                )
                // If the flow cannot start, no activity result will arrive, so the Flutter call is
                // answered here.
                activity.pendingResult?.error("UPDATE_FAILED", "Failed to start update: ${e.message}", null)
                activity.pendingResult = null
            }
        } else {
            Log.d("MainActivity", "No update available or not allowed")
            // The same NO_UPDATE code covers both cases: no update exists, or the immediate type
            // is not allowed.
            activity.pendingResult?.error("NO_UPDATE", "No update available", null)
            activity.pendingResult = null
        }
    }
}
