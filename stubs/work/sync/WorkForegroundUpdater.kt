// Stand-in for WorkManager's WorkForegroundUpdater: the served class keeps its processor and spec
// lookup package-private.
package work.sync

import androidx.work.impl.model.WorkSpecDao

/**
 * Lacks WorkManager's setForegroundAsync.
 */
class WorkForegroundUpdater(@JvmField val foregroundProcessor: Processor, @JvmField val workSpecDao: WorkSpecDao)
