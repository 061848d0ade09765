package com.talvevex.n5cam

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The originals on this phone: files in [dir] and their list, persisted as index.json through
 * Recording.toJson/fromJson. Changes are synchronized; [version] is observable, so a screen that
 * reads it recomposes after each change.
 */
class RecordingStore private constructor(ctx: Context) {
    val dir = File(ctx.filesDir, "originals").apply { mkdirs() }
    private val index = File(dir, "index.json")

    /** Newest first. A missing or corrupt index leaves an empty list. */
    @Volatile var items: List<Recording> = load(); private set
    var version by mutableIntStateOf(0); private set

    private fun load(): List<Recording> = try {
        val a = JSONArray(index.readText())
        (0 until a.length()).map { Recording.fromJson(a.getJSONObject(it)) }
    } catch (e: Throwable) { emptyList() }

    private fun change(persist: Boolean = true, f: (List<Recording>) -> List<Recording>) = synchronized(this) {
        items = f(items)
        if (persist) {
            val tmp = File(dir, "index.json.tmp")
            tmp.writeText(JSONArray(items.map { it.toJson() }).toString())
            tmp.renameTo(index)
        }
        version++
    }

    fun add(r: Recording) = change { listOf(r) + it.filter { x -> x.id != r.id } }

    fun get(id: String): Recording? = items.firstOrNull { it.id == id }

    fun file(r: Recording) = File(dir, r.fileName)

    fun update(id: String, f: (Recording) -> Recording) = edit(id, persist = true, f)

    private fun edit(id: String, persist: Boolean, f: (Recording) -> Recording) =
        change(persist) { l -> l.map { if (it.id == id) f(it) else it } }

    /** An UPLOADED recording loses only its file and stays listed as localDeleted; any other goes whole. */
    fun delete(id: String) {
        val r = get(id) ?: return
        file(r).delete()
        if (r.status == Recording.Status.UPLOADED) update(id) { it.copy(localDeleted = true, progress = null) }
        else change { l -> l.filter { it.id != id } }
    }

    /** Upload progress (0..1) or null; in memory only. */
    fun setProgress(id: String, p: Double?) = edit(id, persist = false) { it.copy(progress = p) }

    /** Deletes the phone's copy of uploaded recordings older than [days] (0 = all uploaded ones). */
    fun cleanup(days: Int) {
        val cutoff = System.currentTimeMillis() - days * 86_400_000L
        items.filter { it.status == Recording.Status.UPLOADED && !it.localDeleted && it.created <= cutoff }
            .forEach { delete(it.id) }
    }

    companion object {
        @Volatile private var instance: RecordingStore? = null
        fun get(ctx: Context): RecordingStore =
            instance ?: synchronized(this) { instance ?: RecordingStore(ctx.applicationContext).also { instance = it } }

        /** A new recording id: its start time and a short random suffix, safe in URL paths. */
        fun newRid(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + "-" +
            UUID.randomUUID().toString().take(4)
    }
}
