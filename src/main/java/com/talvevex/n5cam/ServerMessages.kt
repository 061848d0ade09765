package com.talvevex.n5cam

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit

// Server message channel, polled from app/message. At most one message is
// shown at a time; while one is showing the location feed is held, and no
// new poll is made. Acknowledgements are queued in prefs and sent in order.
class ServerMessages(private val app: Application, private val settings: AppSettings) {

    // The location feed whose snapshot goes with an acknowledgement, and the
    // gate for whether a new message may appear right now.
    var location: StreamLog? = null
    var canShow: () -> Boolean = { true }

    data class Message(val id: String, val title: String, val text: String)

    var current by mutableStateOf<Message?>(null)
        private set

    /**
     * Holds the device id and the queue of unsent acknowledgements, so both survive restarts.
     */
    private val prefs = app.getSharedPreferences("messages", Context.MODE_PRIVATE)
    private val client = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    private val main = Handler(Looper.getMainLooper())
    /**
     * These flags and times are changed only on the main thread; network callbacks post back
     * before touching them.
     */
    private var polling = false
    private var acking = false
    /**
     * An elapsedRealtime deadline, so wall-clock changes don't shorten or stretch the wait.
     */
    private var nextPoll = 0L
    private var shownAt = 0L

    init { tick() }

    /**
     * Skips only the wait; every other gate in poll still applies.
     */
    fun pollNow() { nextPoll = 0L; poll() }

    // Operator clicked O.K.: the acknowledgement (with the current location
    // snapshot and the read/shown times) is queued so a failed send survives,
    // then the queue is flushed.
    fun ok() {
        val msg = current ?: return
        // The snapshot is taken before releaseLocation so it carries the held position. With no
        // feed the body holds only the two times.
        val ack = (location?.snapshot() ?: JSONObject())
            .put("read_at", iso(System.currentTimeMillis()))
            .put("shown_at", iso(shownAt))
        current = null
        location?.releaseLocation()
        val a = acks()
        a.put(JSONObject().put("id", msg.id).put("body", ack))
        // Saved before sending, so a failed send or a restart keeps the O.K. queued.
        saveAcks(a)
        flushAcks()
    }

    private fun tick() {
        poll()
        // Reschedules itself every second for the object's lifetime; nextPoll, not this timer,
        // sets the real pace.
        main.postDelayed({ tick() }, 1000)
    }

    private fun poll() {
        // Polls only while resumed, configured, nothing showing, allowed by canShow, not already
        // polling and past the deadline.
        if ((app as N5CamApp).resumed <= 0 || !settings.isConfigured || current != null ||
            !canShow() || polling || SystemClock.elapsedRealtime() < nextPoll) return
        polling = true
        flushAcks()  // a pending O.K. goes out while the app is open
        client.newCall(request("app/message").get().build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { main.post { got(0, null) } }
            override fun onResponse(call: Call, response: Response) {
                val (code, body) = try {
                    response.use {
                        // Non-200 replies yield no message but still set the next deadline.
                        it.code to (if (it.code == 200) it.body?.string() else null)
                    }
                // A reply that breaks off while its body is read counts as a network failure.
                } catch (e: IOException) { 0 to null }
                main.post { got(code, body?.let { parse(it) }) }
            }
        })
    }

    private fun got(code: Int, msg: Message?) {
        polling = false
        // A 404 waits 10 minutes (600000 ms). Anything else, including a network failure (code 0),
        // waits 30 s.
        nextPoll = SystemClock.elapsedRealtime() + (if (code == 404) 600_000L else 30_000L)
        val m = msg ?: return
        // Already acknowledged but the server still sends it — an earlier O.K.
        // is queued/in flight, so it isn't shown again.
        val a = acks()
        for (i in 0 until a.length()) if (a.getJSONObject(i).optString("id") == m.id) return
        current = m
        shownAt = System.currentTimeMillis()
        location?.holdLocation()
    }

    // Anything not matching {id, text} is ignored, so a future message shape
    // can't crash an old app build.
    private fun parse(s: String): Message? {
        try {
            val j = JSONObject(s)
            val id = j.getString("id")
            val text = j.optString("text")
            // The id is later put into the ack URL path, so it must be 1 to 64 letters, digits,
            // '_' or '-'.
            if (!id.matches(Regex("[A-Za-z0-9_-]{1,64}")) || text.isEmpty()) return null
            // Title is capped at 60 characters and text at 1000.
            val title = j.optString("title").take(60).ifEmpty { tr("Message") }
            return Message(id, title, text.take(1000))
        } catch (e: Throwable) {
            return null
        }
    }

    private fun flushAcks() {
        if (acking || !settings.isConfigured) return
        // Only the head of the queue is sent, and the acking flag keeps it to one request at a
        // time.
        val ack = acks().optJSONObject(0) ?: return
        val id = ack.optString("id")
        acking = true
        val req = request("app/message/$id/ok")
            .post((ack.optJSONObject("body")?.toString() ?: "")
                .toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(req).enqueue(object : Callback {
            // A network failure leaves the ack queued; the next poll flushes again.
            override fun onFailure(call: Call, e: IOException) { main.post { acking = false } }
            override fun onResponse(call: Call, response: Response) {
                val code = response.use { it.code }
                main.post {
                    acking = false
                    // A 5xx keeps the ack at the head for a later retry.
                    if (code in 200..499) {   // delivered, or permanently rejected — drop
                        // The queue is reread because ok() may have appended while this was in
                        // flight.
                        val a = acks()
                        if (a.length() > 0) a.remove(0)  // oldest first
                        saveAcks(a)
                        // An emptied queue triggers an immediate poll for the next message.
                        if (a.length() == 0) pollNow() else flushAcks()
                    }
                }
            }
        })
    }

    private fun request(path: String): Request.Builder {
        val version = try {
            val i = app.packageManager.getPackageInfo(app.packageName, 0)
            "${i.versionName} (${i.longVersionCode})"
        } catch (e: Throwable) { "?" }
        return Request.Builder()
            .url(settings.baseUrl.trimEnd('/') + "/" + path)
            .header("Authorization", settings.authHeader)
            .header("X-N5Cam-Device", deviceId())
            .header("X-N5Cam-App", "Android $version")
            .header("Cache-Control", "no-store")
    }

    private fun deviceId(): String {
        prefs.getString("deviceId", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("deviceId", id).apply()
        return id
    }

    /**
     * Unreadable stored JSON is treated as an empty queue, discarding its entries.
     */
    private fun acks(): JSONArray =
        try { JSONArray(prefs.getString("acks", "[]")) } catch (e: Throwable) { JSONArray() }

    private fun saveAcks(a: JSONArray) { prefs.edit().putString("acks", a.toString()).apply() }

    private fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
}
