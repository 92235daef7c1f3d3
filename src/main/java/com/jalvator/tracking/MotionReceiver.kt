package com.jalvator.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity

import app.beltetix.TrackingManager

/** Hands the newest activity transition to TrackingService as its movement hint. */
class MotionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val event = ActivityTransitionResult.extractResult(intent)?.transitionEvents?.maxByOrNull { it.elapsedRealTimeNanos } ?: return
        if (!TrackingManager.shared(context).isActive()) return
        val movement = when (event.activityType) {
            DetectedActivity.STILL -> "stationary"
            DetectedActivity.IN_VEHICLE -> "vehicle"
            else -> "walking"
        }
        context.startService(Intent(context, TrackingService::class.java).putExtra("movement", movement))
    }
}
