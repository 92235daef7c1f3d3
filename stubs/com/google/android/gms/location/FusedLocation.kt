// Stand-in for Play services' fused location (the Play services app is not here): the client
// hands on to the platform LocationManager's GPS provider, and each fix reaches the callback as a
// LocationResult.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class LocationAvailability(val isLocationAvailable: Boolean)

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
    open fun onLocationAvailability(value: LocationAvailability) {}
}

class LocationRequest private constructor(val priority: Int, val minUpdateIntervalMillis: Long, val minUpdateDistanceMeters: Float) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minInterval = intervalMillis
        private var minDistance = 0f

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minInterval = millis }
        fun setMinUpdateDistanceMeters(meters: Float) = apply { minDistance = meters }
        /**
         * Both calls are ignored here: Play services applies the batching delay, and can hold back
         * the first fix until it is accurate.
         */
        fun setMaxUpdateDelayMillis(millis: Long) = this
        fun setWaitForAccurateLocation(wait: Boolean) = this
        fun build() = LocationRequest(priority, minInterval, minDistance)
    }
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Throws SecurityException without location permission, as the platform does. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        removeLocationUpdates(callback)
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) = callback.onLocationResult(LocationResult(listOf(location)))
            override fun onProviderEnabled(provider: String) = callback.onLocationAvailability(LocationAvailability(true))
            override fun onProviderDisabled(provider: String) = callback.onLocationAvailability(LocationAvailability(false))
        }
        // The priority never picks the source here; every request uses the GPS provider, while the
        // fused client mixes sources by priority.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, request.minUpdateDistanceMeters, listener, looper)
        listeners[callback] = listener
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private companion object {
        val listeners = java.util.concurrent.ConcurrentHashMap<LocationCallback, LocationListener>()
    }
}
