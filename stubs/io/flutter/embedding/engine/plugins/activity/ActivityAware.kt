// Stand-in for the Flutter engine: a plugin's view of the activity that hosts the engine.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * A class holding just the activity here, whereas Flutter's ActivityPluginBinding is an interface
 * that also gives the lifecycle and activity-result listeners.
 */
class ActivityPluginBinding(val activity: Activity) {
    private val listeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        listeners += listener
    }

    fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        listeners -= listener
    }

    /** Every listener hears the result; true when one of them handled it. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        listeners.toList().map { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }.any { it }
}
