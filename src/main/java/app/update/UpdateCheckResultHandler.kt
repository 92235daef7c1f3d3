package app.update

import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.UpdateAvailability
import io.flutter.plugin.common.MethodChannel

/**
 * Success listener of checkForUpdate: replies whether an update is available.
 */
class UpdateCheckResultHandler(private val result: MethodChannel.Result, kind: Int) : OnSuccessListener<AppUpdateInfo> {
    override fun onSuccess(updateInfo: AppUpdateInfo) {
        result.success(updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
    }
}
