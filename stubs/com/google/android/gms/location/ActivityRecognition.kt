// Stand-in for Play services' activity recognition (the Play services app and the device's
// sensors are not here): the client keeps each PendingIntent with its request, and a transition
// that the device reports rides on the intent as an ActivityTransitionResult.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.Serializable

object DetectedActivity {
    const val IN_VEHICLE = 0
    const val ON_BICYCLE = 1
    const val STILL = 3
    const val UNKNOWN = 4
    const val WALKING = 7
    const val RUNNING = 8
}

class ActivityTransition private constructor(val activityType: Int, val transitionType: Int) {
    companion object {
        const val ACTIVITY_TRANSITION_ENTER = 0
        const val ACTIVITY_TRANSITION_EXIT = 1
    }

    class Builder {
        private var type = DetectedActivity.UNKNOWN
        private var transition = ACTIVITY_TRANSITION_ENTER

        fun setActivityType(type: Int) = apply { this.type = type }
        fun setActivityTransition(transition: Int) = apply { this.transition = transition }
        fun build() = ActivityTransition(type, transition)
    }
}

class ActivityTransitionRequest(val transitions: List<ActivityTransition>)

class ActivityTransitionEvent(val activityType: Int, val transitionType: Int, val elapsedRealTimeNanos: Long) : Serializable

class ActivityTransitionResult(val transitionEvents: List<ActivityTransitionEvent>) : Serializable {
    companion object {
        private const val EXTRA = "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT"

        @JvmStatic
        fun hasResult(intent: Intent?) = intent?.hasExtra(EXTRA) == true

        @JvmStatic
        fun extractResult(intent: Intent?): ActivityTransitionResult? =
            if (hasResult(intent)) intent!!.getSerializableExtra(EXTRA) as ActivityTransitionResult else null
    }

    fun toIntent(): Intent = Intent().putExtra(EXTRA, this)
}

object ActivityRecognition {
    @JvmStatic
    fun getClient(context: Context) = ActivityRecognitionClient(context.applicationContext)
}

class ActivityRecognitionClient(private val context: Context) {
    fun requestActivityTransitionUpdates(request: ActivityTransitionRequest, pendingIntent: PendingIntent): Task<Void> {
        // Accepted at once with no permission check, while Play services fails the request when
        // the app lacks the activity recognition permission on Android 10 and later.
        requests[pendingIntent] = request
        return Tasks.forResult(null)
    }

    fun removeActivityTransitionUpdates(pendingIntent: PendingIntent): Task<Void> {
        requests.remove(pendingIntent)
        return Tasks.forResult(null)
    }

    companion object {
        private val requests = java.util.concurrent.ConcurrentHashMap<PendingIntent, ActivityTransitionRequest>()

        /**
         * The device's side: a transition into [activityType] goes to each PendingIntent whose
         * request asks for it. Returns how many were sent.
         */
        fun report(context: Context, activityType: Int, elapsedRealTimeNanos: Long): Int {
            val event = ActivityTransitionEvent(activityType, ActivityTransition.ACTIVITY_TRANSITION_ENTER, elapsedRealTimeNanos)
            val targets = requests.filterValues { request ->
                request.transitions.any { it.activityType == activityType && it.transitionType == event.transitionType }
            }.keys
            targets.forEach { it.send(context, 0, ActivityTransitionResult(listOf(event)).toIntent()) }
            return targets.size
        }
    }
}
