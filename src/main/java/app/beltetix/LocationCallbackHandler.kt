/*
 * Turns fused location updates into queued location events for the service's engine. Each fix
 * first updates the service's movement classification. Then, under a lock on the engine, it is
 * filtered by age, accuracy and run start time, built into a JSON payload and enqueued. A storage
 * failure stops tracking. After every batch, even one whose fixes were all dropped, the service
 * refreshes its location requests.
 */
package app.beltetix

import android.location.Location
import android.os.Build
import android.os.SystemClock

import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.jalvator.tracking.TrackingService

import java.time.OffsetDateTime

import org.json.JSONObject

class LocationCallbackHandler(private val service: TrackingService) : LocationCallback() {
    override fun onLocationAvailability(value: LocationAvailability) {
        // Reported when the provider has no location to give
        if (!value.isLocationAvailable) service.engine.reportHealth("location_unavailable")
    }

    override fun onLocationResult(result: LocationResult) {
        result.locations.forEach { location ->
            if (location.hasSpeed() && location.speed >= 0.8) {
                // Android reports speed in m/s. A speed of 0.8 or more counts as moving and clears
                // the stationary timer; above 8 counts as vehicle, so 10 m/s gives vehicle and 3
                // m/s walking.
                service.stationarySince = 0
                service.movementState = if (location.speed > 8f) "vehicle" else "walking"
            } else if (service.stationarySince == 0L) {
                // Without usable speed, the timer takes the time of the first such fix and keeps
                // it until a moving fix resets it to 0.
                service.stationarySince = SystemClock.elapsedRealtime()
            }

            val movement = service.movementState
            synchronized(service.engine) {
                // return@forEach drops only this fix and goes on with the next location in the
                // batch.
                if (!service.engine.isActive()) return@forEach
                if (!service.engine.isCollecting()) {
                    // An active engine that is no longer collecting is stopped, and this fix is
                    // dropped.
                    service.engine.stopWithReason("safety_cutoff")
                    return@synchronized
                }
                // Age of the fix in ms, from boot-relative clocks; for example, now 500000 and a
                // fix at 470000 give 30000.
                val deviceAge = SystemClock.elapsedRealtime() - location.elapsedRealtimeNanos / 1_000_000L
                // Drops fixes stamped in the future, older than two minutes, or without a positive
                // accuracy.
                if (deviceAge < 0 || deviceAge > 120_000 || location.accuracy <= 0f) return@forEach
                // The fix time is server time minus age; fixes earlier than the run's started_at
                // are dropped.
                if (service.engine.state.has("started_at") && service.engine.serverTime() - deviceAge < OffsetDateTime.parse(service.engine.state.getString("started_at")).toInstant().toEpochMilli()) return@forEach
                val payload =
                    JSONObject().put("latitude", location.latitude).put("longitude", location.longitude).put("accuracy", location.accuracy)
                        .put("provider", location.provider ?: "fused").put("is_mock", if (Build.VERSION.SDK_INT >= 31) location.isMock else @Suppress("DEPRECATION") location.isFromMockProvider)
                        .put("movement", movement)
                if (location.hasAltitude()) payload.put("altitude", location.altitude)
                if (location.hasSpeed()) payload.put("speed", location.speed)
                if (location.hasBearing()) payload.put("heading", location.bearing)
                if (location.hasVerticalAccuracy()) payload.put("vertical_accuracy", location.verticalAccuracyMeters)
                if (location.hasSpeedAccuracy()) payload.put("speed_accuracy", location.speedAccuracyMetersPerSecond)
                if (location.hasBearingAccuracy()) payload.put("heading_accuracy", location.bearingAccuracyDegrees)
                try {
                    // The event gets the server-adjusted fix time plus the fix's own boot-relative
                    // timestamp in ms.
                    service.engine.enqueueEvent("location", payload, service.engine.serverTime() - deviceAge, location.elapsedRealtimeNanos / 1_000_000L)
                    service.engine.state.put("last_fix", service.engine.formatTime(service.engine.serverTime() - deviceAge))
                    service.engine.saveState()
                } catch (_: Exception) {
                    // Any exception from enqueueing or saving ends the run with storage_full.
                    service.engine.stopWithReason("storage_full")
                }
            }
        }
        service.refreshLocationRequests()
    }
}
