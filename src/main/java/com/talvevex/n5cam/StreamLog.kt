package com.talvevex.n5cam

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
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
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Streaming telemetry: a "stream_start" log once a fix is available, periodic "stream_point" logs,
 * and a "stream_stop" summary. Each log carries the last location fix and is queued in
 * SharedPreferences before it is posted to the configured log URL.
 *
 * holdLocation() is refcounted, so the location listener keeps running while any holder or an
 * active stream still needs it.
 */
class StreamLog(private val ctx: Context, private val settings: AppSettings) {

    private val lm = ctx.getSystemService(LocationManager::class.java)
    private val prefs = ctx.getSharedPreferences("n5log", Context.MODE_PRIVATE)
    private val client = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
    private val json = "application/json; charset=utf-8".toMediaType()
    private val main = Handler(Looper.getMainLooper())

    private var last: Location? = null
    private var streamId = ""
    private var startedAt = 0L
    private var holds = 0
    private var listening = false
    private var sending = false
    private val waitingForFix = Any()  // the token of sendWhenFixed's retries
    val enabled get() = settings.n5User.isNotEmpty() && settings.n5Key.isNotEmpty()

    // Optional extra log field; a null or empty result adds nothing.
    var netInfo: () -> String? = { null }

    /**
     * Every holdLocation() call needs a matching releaseLocation() call.
     */
    fun holdLocation() { holds++; listen() }
    /**
     * The count never goes below zero, and the listener keeps running while a stream is active.
     */
    fun releaseLocation() { holds = maxOf(0, holds - 1); if (holds == 0 && streamId.isEmpty()) unlisten() }

    /** Current location state: permission level, plus the last fix when there is one. */
    fun snapshot(): JSONObject {
        val o = JSONObject().put("loc_auth", auth())
        val l = last
        if (l != null) {
            val mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) l.isMock
            else @Suppress("DEPRECATION") l.isFromMockProvider
            // Rounds to six decimal places, so 52.12345678 becomes 52.123457.
            o.put("lat", Math.round(l.latitude * 1e6) / 1e6)
                .put("lon", Math.round(l.longitude * 1e6) / 1e6)
                .put("acc", l.accuracy.toInt())
                .put("loc_age", ageSec(l))
                .put("mock", mock)
        }
        return o
    }

    /** Start a stream: new id, start the point timer, and send one log when a fix exists — at most
     *  ~10 s, so a slow first fix never drops the event (it's sent with whatever else is there);
     *  a stop() within that wait cancels it. */
    fun start() {
        if (!enabled) return
        // This is an eight-character id. A non-empty value means a stream is active.
        streamId = UUID.randomUUID().toString().take(8)
        startedAt = SystemClock.elapsedRealtime()
        listen()
        // Gives the first fix at most 10 s before stream_start is sent anyway.
        sendWhenFixed(SystemClock.elapsedRealtime() + 10_000)
        main.postDelayed(pointTask, POINT_EVERY_MS)
    }

    private fun sendWhenFixed(giveUpAt: Long) {
        val l = last
        // A fix counts if it is at most 30 s old and accurate to 100 m or better. Without
        // permission the log is sent at once, because no fix will come.
        if ((l != null && ageSec(l) <= 30 && l.accuracy <= 100f)
            || SystemClock.elapsedRealtime() >= giveUpAt || !hasPermission()
        ) {
            record("stream_start")
        } else {
            // Checks again every second until a fix is good enough, time runs out or stop() comes.
            main.postDelayed({ sendWhenFixed(giveUpAt) }, waitingForFix, 1000)
        }
    }

    /** Stop a stream: one log with its duration and the reason. */
    fun stop(reason: String) {
        if (streamId.isEmpty()) return
        // Cancels the next point log and a stream_start still waiting for a fix, so nothing is
        // sent after stream_stop.
        main.removeCallbacks(pointTask)
        main.removeCallbacksAndMessages(waitingForFix)
        // Whole seconds, rounded down: 125400 ms gives 125 s.
        val secs = (SystemClock.elapsedRealtime() - startedAt) / 1000
        record("stream_stop", "Dur: $secs s | Reason: $reason")
        // Cleared after record(), so the stop log still carries the stream id.
        streamId = ""
        if (holds == 0) unlisten()
    }

    fun hasPermission(): Boolean =
        ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Re-registers the location listener while a stream or a hold is active. */
    fun permissionChanged() { if (streamId.isNotEmpty() || holds > 0) listen() }

    @SuppressLint("MissingPermission")
    private fun listen() {
        // The flag stops a second registration. Without permission nothing is registered;
        // permissionChanged() tries again later.
        if (listening || !hasPermission()) return
        listening = true
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused")) {
            if (p == "fused" && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) continue
            // Seeds the cached fix from each provider's last known location, through the same
            // better() check.
            runCatching { lm.getLastKnownLocation(p)?.let { if (better(it, last)) last = it } }
            runCatching {
                // Asks for an update every 5 s with no minimum distance. Updates arrive on the
                // main looper, where the other state is also changed.
                if (lm.isProviderEnabled(p)) lm.requestLocationUpdates(p, 5000, 0f, listener, Looper.getMainLooper())
            }
        }
    }

    private fun unlisten() {
        if (!listening) return
        listening = false
        runCatching { lm.removeUpdates(listener) }
    }

    private val listener = LocationListener { l -> if (better(l, last)) last = l }

    /**
     * Within 30 s of each other, the more accurate fix wins. A newer fix may also be up to 1.5
     * times less accurate: old 20 m, new 28 m, 10 s later, is accepted.
     */
    private fun better(n: Location, old: Location?): Boolean {
        if (old == null) return true
        val dt = n.elapsedRealtimeNanos - old.elapsedRealtimeNanos
        if (dt > 30_000_000_000L) return true // fresher fix wins even if less accurate
        // A fix more than 30 s older than the cached one is never taken.
        if (dt < -30_000_000_000L) return false
        return n.accuracy <= old.accuracy || (dt > 0 && n.accuracy <= old.accuracy * 1.5f)
    }

    private fun ageSec(l: Location): Long =
        (SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos) / 1_000_000_000

    private fun auth(): String {
        val fine = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Adds ",off" when location services are disabled, giving for example "approximate,off".
        return (if (fine) "precise" else if (coarse) "approximate" else "none") +
            if (!lm.isLocationEnabled) ",off" else ""
    }

    private val pointTask = object : Runnable {
        override fun run() {
            if (streamId.isEmpty()) return
            record("stream_point")
            main.postDelayed(this, POINT_EVERY_MS)
        }
    }

    private fun record(event: String, extra: String? = null) {
        val parts = mutableListOf("Event: $event", "Stream: $streamId")
        settings.channelId?.let { parts.add("Channel: $it") }
        val l = last
        if (l == null) {
            parts.add("Lat: none")
        } else {
            val mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) l.isMock
            else @Suppress("DEPRECATION") l.isFromMockProvider
            parts.add("Lat: %.6f".format(Locale.US, l.latitude))
            parts.add("Lon: %.6f".format(Locale.US, l.longitude))
            parts.add("Acc: ${l.accuracy.toInt()} m")
            parts.add("Age: ${ageSec(l)} s")
            parts.add("Mock: ${if (mock) "yes" else "no"}")
        }
        parts.add("Auth: ${auth()}")
        netInfo()?.let { if (it.isNotEmpty()) parts.add(it) }
        if (extra != null) parts.add(extra)
        parts.add("[App: N5Cam ${appVersion()}, Net: ${net()}, " +
            "Android: ${Build.VERSION.RELEASE}, Model: ${Build.MANUFACTURER} ${Build.MODEL}]")
        // Fields are joined with " | ".
        val data = parts.joinToString(" | ")
        val body = JSONObject()
            .put("userid", settings.n5User)
            .put("email", settings.n5Email.ifEmpty { "unknown_email" })
            .put("type", "location")
            .put("data", data)
        Log.d("N5Cam", "n5log $data")
        enqueue(body)
    }

    // ---- durable queue (SharedPreferences json array); each entry keeps the URL it was queued for ----

    private fun enqueue(body: JSONObject) {
        val q = queue()
        // The entry keeps the URL it was queued for, so a later URL change does not redirect older
        // entries.
        q.put(JSONObject().put("url", settings.n5LogUrl).put("body", body))
        // The queue holds at most 200 entries; the oldest are dropped first.
        while (q.length() > 200) q.remove(0)
        prefs.edit().putString("queue", q.toString()).apply()
        flush()
    }

    private fun queue(): JSONArray =
        runCatching { JSONArray(prefs.getString("queue", "[]")) }.getOrNull() ?: JSONArray()

    fun flush() {
        // The flag keeps at most one request in flight. Without a key the queue is kept as it is
        // until a later flush.
        if (sending || settings.n5Key.isEmpty()) return
        val q = queue()
        if (q.length() == 0) return
        // Entries are sent one at a time, oldest first.
        val item = q.getJSONObject(0)
        sending = true
        val req = Request.Builder()
            .url(item.optString("url").ifEmpty { settings.n5LogUrl })
            .header("X-API-Key", settings.n5Key)
            .post(item.getJSONObject("body").toString().toRequestBody(json))
            .build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { main.post {
                // Network errors keep the entry and try again after 30 s.
                sending = false; main.postDelayed({ flush() }, 30_000)
            } }
            override fun onResponse(call: Call, response: Response) {
                // Only the status code is read; use() closes the response.
                val code = response.use { it.code }
                Log.d("N5Cam", "n5log http=$code")
                main.post {
                    sending = false
                    // Server errors and 429 keep the entry. Any other code, including other 4xx,
                    // removes it just as success does.
                    if (code in 500..599 || code == 429) { main.postDelayed({ flush() }, 30_000); return@post }
                    // Reads the queue again so entries added while the request was running are
                    // kept.
                    val cur = queue()
                    if (cur.length() > 0) cur.remove(0)
                    prefs.edit().putString("queue", cur.toString()).apply()
                    flush()
                }
            }
        })
    }

    private fun appVersion(): String = runCatching {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        "${pi.versionName} (${pi.longVersionCode})"
    }.getOrDefault("?")

    private fun net(): String {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // No active network gives "none".
        val c = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        return when {
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
            c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "other"
        }
    }

    companion object {
        const val DEFAULT_URL = "https://logs.example/api/logs"
        const val POINT_EVERY_MS = 300_000L // one point every 5 minutes
    }
}
