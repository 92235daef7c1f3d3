/*
 * Runs a background sync of tracking records, reporting success, or asking WorkManager to retry
 * when syncRecords returns false.
 */
package com.jalvator.tracking

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import app.beltetix.TrackingManager

class UploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result = if (TrackingManager.shared(applicationContext).syncRecords()) Result.success() else Result.retry()
}
