// Stand-in for WorkManager internals that no registry serves under this name: the intent that
// starts SystemForegroundService in the foreground.
package n2

import android.content.Context
import android.content.Intent
import androidx.work.impl.foreground.SystemForegroundService
import f2.o_2
import o2.GenerationalId

object a_2 {
    @JvmStatic
    fun a(context: Context, id: GenerationalId, info: o_2): Intent =
        Intent(context, SystemForegroundService::class.java)
            .setAction("ACTION_START_FOREGROUND")
            .putExtra("KEY_WORKSPEC_ID", id.a)
            .putExtra("KEY_GENERATION", id.b)
            .putExtra("KEY_NOTIFICATION_ID", info.a)
            .putExtra("KEY_FOREGROUND_SERVICE_TYPE", info.b)
            .putExtra("KEY_NOTIFICATION", info.c)
}
