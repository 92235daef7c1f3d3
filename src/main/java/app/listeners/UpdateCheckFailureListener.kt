package app.listeners

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import io.flutter.plugin.common.MethodChannel

/**
 * Failure listener of checkForUpdate: a failed check answers false.
 */
class UpdateCheckFailureListener(private val result: MethodChannel.Result, kind: Int) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.e("MainActivity", "Failed to check for update: ${e.message}")
        result.success(false)
    }
}
