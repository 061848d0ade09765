/*
 * A WorkManager job that uploads one recording, chosen by the "rid" input, and records its
 * progress in RecordingStore. It checks the recording's status and file, rebuilds the chunk layout
 * when the file size has changed, and marks the recording UPLOADING. Then it posts each chunk that
 * is not yet listed to baseUrl/up/rid/index, and finishes with a JSON "done" request. Each HTTP
 * result becomes a Result. 401 or 403 is final and marks the recording FAILED. Any other non-2xx
 * code, or no response at all, only stores an error text and asks WorkManager to retry.
 */
package com.talvevex.n5cam

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

// UploadWorker.kt - uploads one original to the server in 32 MB chunks; each
// chunk is addressed by its index, already uploaded chunks are skipped.

class UploadWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    private val store = RecordingStore.get(ctx)
    private val settings = AppSettings.get(ctx)
    /**
     * One client per worker instance. The long write and read timeouts leave room for a 32 MB body
     * to be sent and answered.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * This has no recording id, so it shows generic text. doWork replaces it with the id once it
     * starts.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = foreground(tr("Uploading original…"))

    private fun foreground(text: String): ForegroundInfo {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        // Calling this on each run is harmless, because an existing "upload" channel is kept.
        nm.createNotificationChannel(NotificationChannel("upload", tr("Uploads"), NotificationManager.IMPORTANCE_LOW))
        val n = NotificationCompat.Builder(applicationContext, "upload")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("N5Cam")
            .setContentText(text)
            .setOngoing(true).build()
        // The fixed id 42 puts every upload notification in the same slot.
        return ForegroundInfo(42, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // With no id there is nothing to retry, so the job ends for good.
        val rid = inputData.getString("rid") ?: return@withContext Result.failure()
        // The status is left unchanged here. Uploader.kick or uploadNow enqueues the recording
        // again later.
        if (Uploader.paused || !settings.isConfigured) return@withContext Result.failure()
        // setForeground() may fail; the upload then goes on without it
        runCatching { setForeground(foreground(tr("Uploading original {0}", rid))) }
        val recStart = store.get(rid) ?: return@withContext Result.failure()
        // A recording that is still being written, or already uploaded, ends with success, so
        // WorkManager does not retry it.
        if (recStart.status == Recording.Status.RECORDING || recStart.status == Recording.Status.UPLOADED) {
            return@withContext Result.success()
        }
        val file = store.file(recStart)
        val size = file.length()
        // length() is 0 for a missing file, so both cases are caught. The recording is marked
        // FAILED.
        if (!file.exists() || size == 0L) {
            store.update(rid) { it.copy(status = Recording.Status.FAILED, error = "file missing") }
            return@withContext Result.failure()
        }

        // Ceiling division by Uploader.CHUNK: 100,000,000 bytes gives 3 chunks, the last one
        // 32,891,136 bytes.
        val chunks = ((size + Uploader.CHUNK - 1) / Uploader.CHUNK).toInt()
        if (recStart.size != size || recStart.chunkCount != chunks) {
            // the file no longer matches the stored layout - start the chunks over
            store.update(rid) { it.copy(size = size, chunkCount = chunks, uploadedChunks = emptyList()) }
        }
        store.update(rid) { it.copy(status = Recording.Status.UPLOADING, error = null) }

        // The record is read again so that the uploaded list includes any reset made above.
        val rec = store.get(rid)!!
        for (i in 0 until chunks) {
            if (isStopped) return@withContext Result.retry()
            if (rec.uploadedChunks.contains(i)) continue  // already on the server
            val offset = i.toLong() * Uploader.CHUNK
            val len = minOf(Uploader.CHUNK, size - offset)
            // The chunk count is read fresh for each chunk. Progress is only counted from chunks
            // that were confirmed earlier.
            val done = store.get(rid)!!.uploadedChunks.size
            val body = FileRangeBody(file, offset, len) { sent ->
                val progress = (done.toLong() * Uploader.CHUNK + sent).toDouble() / size
                // done times CHUNK counts a finished short last chunk as full, so the value can
                // pass 1.0. This cap stops that.
                store.setProgress(rid, progress.coerceAtMost(1.0))
            }
            val code = post("${settings.baseUrl}/up/$rid/$i", body)
            when {
                code in 200..299 -> store.update(rid) {
                    // distinct() keeps an index listed only once if a chunk is posted twice.
                    it.copy(uploadedChunks = (it.uploadedChunks + i).distinct())
                }
                code == 401 || code == 403 ->
                    return@withContext fail(rid, "wrong password")
                code == 503 ->
                    return@withContext retry(rid, "server is off — waiting")
                code == -1 ->
                    return@withContext retry(rid, "no network")
                else ->
                    return@withContext retry(rid, "error $code")
            }
        }

        // The server is told how many chunks to expect and which extension to use.
        val fin = JSONObject().put("count", chunks).put("ext", rec.ext).toString()
        val code = post(
            "${settings.baseUrl}/up/$rid/done",
            fin.toRequestBody("application/json".toMediaType())
        )
        when {
            code in 200..299 -> {
                store.update(rid) {
                    it.copy(status = Recording.Status.UPLOADED, uploadedAt = System.currentTimeMillis(), error = null)
                }
                store.setProgress(rid, null)
                // Old local files are pruned only after a confirmed upload.
                store.cleanup(settings.keepDays)
                Result.success()
            }
            code == 401 || code == 403 -> fail(rid, "wrong password")
            code == 409 -> {
                // chunks went missing on the server - re-upload everything
                store.update(rid) { it.copy(uploadedChunks = emptyList()) }
                retry(rid, "server is missing chunks — re-uploading")
            }
            code == 503 -> retry(rid, "server is off — waiting")
            code == -1 -> retry(rid, "no network")
            else -> retry(rid, "error $code")
        }
    }

    /**
     * Any exception, such as a network error or a bad URL, becomes -1. The response is closed
     * after only its code is read.
     */
    private fun post(url: String, body: okhttp3.RequestBody): Int = runCatching {
        val req = Request.Builder()
            .url(url)
            .header("Authorization", settings.authHeader)
            .post(body).build()
        http.newCall(req).execute().use { it.code }
    }.getOrDefault(-1)

    /**
     * The FAILED status and reason are stored. Uploader.kick later skips recordings whose error is
     * "wrong password".
     */
    private fun fail(rid: String, why: String): Result {
        store.update(rid) { it.copy(status = Recording.Status.FAILED, error = why) }
        store.setProgress(rid, null)
        return Result.failure()
    }

    /**
     * The status is left as UPLOADING. The error text shows why the upload is waiting.
     */
    private fun retry(rid: String, why: String): Result {
        // keep the current status - WorkManager will retry it with backoff
        store.update(rid) { it.copy(error = why) }
        return Result.retry()
    }
}
