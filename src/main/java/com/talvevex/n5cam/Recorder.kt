/*
 * Runs one MediaRecorder that encodes frames drawn into its input Surface to a file in the
 * recording store, and keeps the store entry in step with it. Calls must go prepare, then begin,
 * then finish. prepare points the recorder at a new file, adds a RECORDING entry and returns the
 * Surface. begin starts encoding. finish stops it and then either marks the entry RECORDED with
 * its duration and size or deletes the entry.
 */
package com.talvevex.n5cam

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Size
import android.view.Surface
import java.io.File

class Recorder(private val ctx: Context, private val store: RecordingStore) {

    private var mr: MediaRecorder? = null
    private var rid: String? = null
    private var startedAt = 0L
    val currentRid get() = rid

    fun prepare(mode: RecordMode, codec: RecordCodec, bitrate: Int, size: Size,
                rotation: Int = 0): Surface? {
        val id = RecordingStore.newRid()
        // H264 goes into an MPEG-2 transport stream with a .ts file, and any other codec is
        // encoded as HEVC into an .mp4.
        val ext = if (codec == RecordCodec.H264) "ts" else "mp4"
        val file = File(store.dir, "$id.$ext")
        val m = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            m.run {
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(if (codec == RecordCodec.H264)
                    MediaRecorder.OutputFormat.MPEG_2_TS
                else MediaRecorder.OutputFormat.MPEG_4)
                setVideoEncoder(if (codec != RecordCodec.H264)
                    MediaRecorder.VideoEncoder.HEVC
                else MediaRecorder.VideoEncoder.H264)
                setVideoSize(size.width, size.height)
                if (rotation != 0) setOrientationHint(rotation)
                setVideoFrameRate(mode.fps)
                setVideoEncodingBitRate(bitrate)
                setOutputFile(file)
                prepare()
            }
            // The recorder and id are kept only once prepare has succeeded, so a failed setup adds
            // no store entry.
            mr = m; rid = id
            store.add(Recording(id = id, created = System.currentTimeMillis(), ext = ext))
            m.surface
        } catch (e: Throwable) {
            // On failure the half-configured recorder is released, and null tells the caller there
            // is no input Surface.
            m.release()
            null
        }
    }

    fun begin(): Boolean {
        val m = mr ?: return false
        return try {
            m.start()
            startedAt = System.currentTimeMillis()
            true
        } catch (e: Throwable) {
            // A failed start releases the recorder and deletes the entry that prepare added.
            abort(); false
        }
    }

    /** Stops and finalizes; returns the recording id (null when nothing usable
     *  was produced). */
    fun finish(): String? {
        val m = mr ?: return null
        val id = rid
        // Clearing these first makes a repeated finish return null and makes currentBytes report
        // 0.
        mr = null; rid = null
        // stop throws when no frame reached the encoder; the file is then not playable.
        val stopped = runCatching { m.stop() }.isSuccess
        m.release()
        if (id == null) return null
        val rec = store.get(id) ?: return null
        val bytes = store.file(rec).length()
        // An empty file, or one whose stop failed, holds nothing usable, so its entry is removed.
        if (bytes == 0L || !stopped) { store.delete(id); return null }
        // This is wall-clock seconds since begin, so for example 90,500 ms gives 90.5.
        val dur = (System.currentTimeMillis() - startedAt) / 1000.0
        store.update(id) {
            it.copy(status = Recording.Status.RECORDED, duration = dur, size = bytes)
        }
        return id
    }

    private fun abort() {
        mr?.release()
        mr = null
        rid?.let(store::delete)
        rid = null
    }

    /** Bytes written so far for the active recording (0 when idle). */
    fun currentBytes(): Long {
        val id = rid ?: return 0
        val rec = store.get(id) ?: return 0
        return store.file(rec).length()
    }
}
