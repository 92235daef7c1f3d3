package app.beltetix

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

import org.json.JSONObject

/**
 * Permission checks for tracking.
 */
object TrackingPermissions {
    private fun granted(context: Context, permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Tracking may only run with precise location.
     */
    @JvmStatic
    fun hasPreciseLocation(context: Context): Boolean = granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * One boolean for each id that requestPermission takes. Before API 29 background location
     * comes with fine location and motion needs no permission; before API 33 notifications need
     * none.
     */
    @JvmStatic
    fun snapshot(context: Context): JSONObject {
        val precise = hasPreciseLocation(context)
        return JSONObject()
            .put("location", precise || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION))
            .put("precise_location", precise)
            .put("background_location", if (Build.VERSION.SDK_INT >= 29) granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) else precise)
            .put(
                "notifications",
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled() &&
                    (Build.VERSION.SDK_INT < 33 || granted(context, Manifest.permission.POST_NOTIFICATIONS)),
            )
            .put("motion", Build.VERSION.SDK_INT < 29 || granted(context, Manifest.permission.ACTIVITY_RECOGNITION))
            .put("location_services", (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isLocationEnabled)
    }
}
