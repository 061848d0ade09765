package com.talvevex.n5cam

import android.content.Context
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.webrtc.EglBase

val Context.model: AppModel get() = (applicationContext as N5CamApp).model

fun formatBytes(b: Long): String {
  val u = listOf("B", "KB", "MB", "GB", "TB")
  var v = b.toDouble(); var i = 0
  // Decimal steps capped at TB, e.g. 1500 gives "1.5 KB".
  while (v >= 1000 && i < u.size - 1) { v /= 1000; i++ }
  return if (i == 0) "$b B" else "%.1f %s".format(v, u[i])
}

/**
 * App-scoped model: creates the parts and joins them. The camera feeds the publisher's video
 * source, the stream log's fixes go with message acknowledgements, and a wrong stream password
 * stops the broadcast and asks the screen to open the settings.
 */
class AppModel(private val app: N5CamApp) {
    val settings = AppSettings.get(app)
    val store = RecordingStore.get(app)
    val egl: EglBase = EglBase.create()
    val publisher = Publisher(app, egl, settings)
    val camera = CameraController(app, egl, publisher.source.capturerObserver)
    val recorder = Recorder(app, store)
    val streamLog = StreamLog(app, settings)
    val messages = ServerMessages(app, settings).also { it.location = streamLog }

    private val main = Handler(Looper.getMainLooper())
    private val batteryManager = app.getSystemService(BatteryManager::class.java)
    private val powerManager = app.getSystemService(PowerManager::class.java)

    /** Bumped when the settings screen should open (CameraScreen watches it). */
    var openSettingsRequest by mutableStateOf(0); private set
    var dimmed by mutableStateOf(false)
    /** Title to text of the alert the screens show, or null. */
    var alert by mutableStateOf<Pair<String, String>?>(null)

    var now by mutableStateOf(System.currentTimeMillis()); private set
    var recording by mutableStateOf(false); private set
    var recBytes by mutableStateOf(0L); private set
    var battery by mutableStateOf(0f); private set
    var charging by mutableStateOf(false); private set
    var thermal by mutableStateOf(0); private set

    val isOn get() = publisher.isOn

    /** A tr() key for the publisher's state. */
    val statusText: String get() = when (publisher.state) {
        Publisher.State.IDLE -> "Ready"
        Publisher.State.CONNECTING -> "Connecting…"
        Publisher.State.LIVE -> "LIVE"
        Publisher.State.RECONNECTING -> "Reconnecting…"
    }

    init {
        streamLog.netInfo = { if (isOn) netQuality().log else null }
        publisher.onAuthError = { stopBroadcast("wrong password"); openSettingsRequest++ }
        tick()
    }

    // Once a second for the app's lifetime: the clock, the recording's size and the phone's state.
    private fun tick() {
        now = System.currentTimeMillis()
        recording = recorder.currentRid != null
        recBytes = recorder.currentBytes()
        battery = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).coerceIn(0, 100) / 100f
        charging = batteryManager.isCharging
        thermal = powerManager.currentThermalStatus
        main.postDelayed({ tick() }, 1000)
    }

    /** False when the server or password is missing; the caller then opens the settings. */
    fun startBroadcast(): Boolean {
        if (!settings.isConfigured) return false
        Uploader.pause(app)
        publisher.start()
        streamLog.start()
        val mode = settings.recordMode
        if (mode != RecordMode.OFF) {
            val surface = camera.recorderSize(mode)?.let {
                recorder.prepare(mode, settings.recordCodec, settings.recordBitrate, it, camera.rotation)
            }
            if (surface != null) camera.setRecorderSurface(surface) { recorder.begin() }
        }
        return true
    }

    fun stopBroadcast(reason: String = "stopped by user") {
        // The original is finished once the camera no longer writes into it; uploads go on after.
        camera.setRecorderSurface(null) { main.post { recorder.finish(); Uploader.resume(app) } }
        // A publisher that stopped itself (wrong password) keeps its message.
        if (publisher.isOn) publisher.stop()
        streamLog.stop(reason)
    }

    fun configureCamera() = camera.configure(settings.quality)

    /** From MainActivity: the camera runs while it is shown, and always while live. */
    fun onResume() {
        if (!isOn) configureCamera()
        camera.start()
    }

    fun onPause() {
        if (!isOn) camera.stop()
    }

    /** Applies a n5cam:// link, QR text or pasted code, and says in an alert what was applied. */
    fun applySettingsCode(text: String) {
        val d = SettingsQR.parse(text)
        if (d == null) { alert = tr("Settings") to tr("This is not an N5Cam settings code."); return }
        val r = SettingsQR.apply(d, settings)
        val lines = mutableListOf<String>()
        if (r.applied.isNotEmpty()) lines += tr("Applied: {0}", r.applied.joinToString(", "))
        if (r.errors.isNotEmpty()) lines += tr("Not applied: {0}", r.errors.joinToString(", "))
        alert = tr("Settings") to lines.joinToString("\n").ifEmpty { tr("Nothing to apply.") }
    }

    /** Connection grade from the publisher's stats: RTT, loss, send rate against the bitrate, network limit. */
    fun netQuality(): NetQuality {
        val s = publisher.stats
        if (!isOn || s.width == 0) return NetQuality()
        val sendPct = if (s.kbps > 0) s.kbps * 100 / (settings.bitrateMbps * 1000) else null
        val limited = s.limitation == "network"
        val level = NetQuality.grade(s.rttMs, s.lossPct, sendPct, limited)
        val details = listOfNotNull(
            s.rttMs?.let { tr("RTT: {0} ms", it) },
            s.lossPct?.let { tr("Loss: {0}%", "%.1f".format(it)) },
            sendPct?.let { tr("Sending: {0}% of the bitrate", it) },
            if (limited) tr("Limited by the network") else null,
        )
        val label = tr(level.title) + (s.rttMs?.let { " · $it ms" } ?: "")
        val log = "Net: ${level.logName} rtt=${s.rttMs ?: "-"} loss=${s.lossPct?.let { "%.1f".format(java.util.Locale.US, it) } ?: "-"} send=${sendPct ?: "-"}%"
        return NetQuality(level, label, details, log)
    }
}
