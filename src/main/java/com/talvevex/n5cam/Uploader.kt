package com.talvevex.n5cam

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object Uploader {

    private const val TAG = "n5cam-upload"
    const val CHUNK = 32L * 1024 * 1024  // 32 MB per chunk

    /**
     * Set from the caller's thread and read by workers on Dispatchers.IO. It lives only in memory,
     * so it is false again after a process restart.
     */
    @Volatile var paused = false
        private set

    // Pausing cancels uploads and puts uploading recordings back to RECORDED.
    // Chunks already sent are kept - on resume only the missing ones are sent.
    fun pause(ctx: Context) {
        paused = true
        WorkManager.getInstance(ctx).cancelAllWorkByTag(TAG)
        val store = RecordingStore.get(ctx)
        store.items.filter { it.status == Recording.Status.UPLOADING }.forEach {
            store.update(it.id) { r -> r.copy(status = Recording.Status.RECORDED) }
            store.setProgress(it.id, null)
        }
    }

    fun resume(ctx: Context) {
        paused = false
        kick(ctx)
    }

    // Enqueue uploads for everything that is waiting; work already queued is kept.
    fun kick(ctx: Context) {
        val settings = AppSettings.get(ctx)
        if (paused || settings.uploadMode == UploadMode.MANUAL || !settings.isConfigured) return
        val store = RecordingStore.get(ctx)
        for (r in store.items) {
            if (r.localDeleted) continue
            // Wrong-password failures are left out because resending would fail the same way.
            // uploadNow() clears them.
            val pending = r.status == Recording.Status.RECORDED ||
                r.status == Recording.Status.UPLOADING ||
                (r.status == Recording.Status.FAILED && r.error != "wrong password")
            if (pending) enqueue(ctx, r.id)
        }
    }

    // User explicitly wants this one uploaded now (also retries failed ones)
    fun uploadNow(ctx: Context, rid: String) {
        val store = RecordingStore.get(ctx)
        val settings = AppSettings.get(ctx)
        if (!settings.isConfigured) {
            store.update(rid) { it.copy(error = "set server and password in Settings") }
            return
        }
        if (paused) {
            // explicit request while paused - note it; uploads resume after the stream
            store.update(rid) { it.copy(error = "will upload after the stream") }
            return
        }
        store.update(rid) {
            it.copy(status = if (it.status == Recording.Status.FAILED) Recording.Status.RECORDED else it.status, error = null)
        }
        // REPLACE cancels any queued or running attempt for this recording. Stored chunks are
        // kept, so it continues rather than restarts.
        enqueue(ctx, rid, ExistingWorkPolicy.REPLACE)
    }

    // Cancels the queued upload of one recording
    fun cancel(ctx: Context, rid: String): Operation =
        WorkManager.getInstance(ctx).cancelUniqueWork("up-$rid")

    /**
     * The unique name "up-$rid" ties this to cancel(); KEEP lets repeated kick() calls leave
     * already-queued work alone.
     */
    private fun enqueue(ctx: Context, rid: String, policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP) {
        // The mode is read at enqueue time. Work kept by KEEP still carries its old network
        // constraint.
        val wifiOnly = AppSettings.get(ctx).uploadMode == UploadMode.WIFI_ONLY
        val data = Data.Builder().put("rid", rid).build()
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .build()
        val req = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setInputData(data)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .addTag(TAG)
            .build()
        WorkManager.getInstance(ctx).enqueueUniqueWork("up-$rid", policy, req)
    }
}
