package com.talvevex.n5cam

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import java.util.concurrent.Executor
import kotlin.math.max
import kotlin.math.roundToInt
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.SurfaceTextureHelper

/**
 * Camera2 controller. Owns its SurfaceTextureHelper + SurfaceTexture (frames fed to WebRTC
 * via [observer]), the capture session, zoom and region focus. Recording adds an encoder
 * surface to the session. All Camera2 ops run on a private handler thread.
 */
class CameraController(
    private val ctx: Context,
    egl: EglBase,
    private val observer: CapturerObserver,
) {
    private val mgr = ctx.getSystemService(CameraManager::class.java)
    private val thread = HandlerThread("n5cam.camera").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Compose state is written only through this main-thread handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Camera2 callbacks run on the handler thread, so camera state is touched from that one
     * thread.
     */
    private val executor = Executor { r -> handler.post(r) }
    private val helper = SurfaceTextureHelper.create("n5cam.capture", egl.eglBaseContext)

    var lenses by mutableStateOf<List<Lens>>(emptyList()); private set
    var zoom by mutableStateOf(1f); private set
    var aeafLocked by mutableStateOf(false); private set
    var focusHeld by mutableStateOf(false); private set   // locked at manual (center) point
    var exposureBias by mutableStateOf(0f); private set
    var running by mutableStateOf(false); internal set
    var error by mutableStateOf<String?>(null); internal set
    var frameRotationShown by mutableStateOf(0); private set
    var appliedRotateAndCrop: Int? by mutableStateOf(null); private set   // read back per result
    var displayDegreesShown by mutableStateOf(-1); private set

    @Volatile private var lastRc: Int? = null
    private val resultWatch = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, req: CaptureRequest, result: TotalCaptureResult) {
            // SCALER_ROTATE_AND_CROP exists only from API 31.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
            val rc = result.get(CaptureResult.SCALER_ROTATE_AND_CROP)
            // Post only on change, so the main thread is not hit once per frame.
            if (rc != lastRc) {
                lastRc = rc
                main.post { appliedRotateAndCrop = rc }
            }
        }
    }

    // back camera with the widest zoom span, logical multi-cameras preferred
    private val cameraId: String? = pickBackCamera()
    private val chars = cameraId?.let { mgr.getCameraCharacteristics(it) }

    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var streamSurface: Surface? = null      // helper texture, set to chosen size
    private var recorderSurface: Surface? = null    // extra output during RECORDING
    private var streamSize = Size(1280, 720)
    private var fpsRange = Range(30, 30)
    private var listening = false
    private var wantOpen = false
    private var targetFps = 60

    // device display rotation (0/90/180/270). frameRotation() subtracts
    // it so the encoded frame stays upright whichever way the phone is held.
    @Volatile private var displayDegrees = 90
    fun setDisplayDegrees(deg: Int) {
        handler.post {
            // An unchanged orientation skips the rotation update.
            if (deg == displayDegrees) return@post
            displayDegrees = deg
            chars?.let { val rot = frameRotation(it); helper.setFrameRotation(rot)
                main.post { frameRotationShown = rot; displayDegreesShown = deg } }
        }
    }

    // user zoom ratio (1.0 = default FoV)
    private var zoomRatio = 1f

    // manual controls state
    private var afMode = CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO
    private var afRegions: Array<MeteringRectangle>? = null
    private var aeRegions: Array<MeteringRectangle>? = null
    private var aeLock = false
    private var evIndex = 0   // AE_EXPOSURE_COMPENSATION step index

    private val active: Rect get() = chars?.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: Rect(0, 0, 4000, 3000)
    private val hasZoomRatio get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && zoomRange != null
    private val zoomRange: Range<Float>? get() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) chars?.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) else null
    private val maxDigitalZoom get() = chars?.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f

    private fun pickBackCamera(): String? {
        var best: String? = null; var bestScore = -1f
        for (id in mgr.cameraIdList) {
            val c = mgr.getCameraCharacteristics(id)
            if (c.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK) continue
            val caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES) ?: intArrayOf()
            if (!caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)) continue
            val zr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) else null
            // Score is the zoom span upper/lower, e.g. 0.5–10 gives 20. Without a zoom ratio range
            // (before API 30) it is 1. A logical multi-camera doubles it, and on ties the earlier
            // id wins.
            var score = if (zr != null) zr.upper / zr.lower else 1f   // digital zoom span
            if (caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) score *= 2f
            if (best == null || score > bestScore) { best = id; bestScore = score }
        }
        return best
    }

    fun configure(stream: StreamQuality) {
        handler.post {
            // With no back camera, the error is published and nothing else is configured.
            val c = chars ?: run { main.post { error = "No back camera" }; return@post }
            val map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            val outs = map.getOutputSizes(SurfaceTexture::class.java).toList()
            // Exact size first, else the smallest size at least as large that is 16:9 within
            // tolerance. 1920×1080 gives |17280−17280| = 0 and passes; 1920×1088 gives 128 and
            // fails.
            streamSize = outs.firstOrNull { it.width == stream.width && it.height == stream.height }
                ?: outs.filter { it.width >= stream.width && it.height >= stream.height && kotlin.math.abs(it.width * 9 - it.height * 16) < 32 }
                    .minByOrNull { it.width * it.height }
                ?: Size(1280, 720)
            // Target is never below 60, so pickFpsRange sees only targets of 60 or more.
            targetFps = maxOf(60, stream.fps)   // always 60+
            fpsRange = pickFpsRange(c, targetFps)
            helper.setTextureSize(streamSize.width, streamSize.height)
            val deg = displayDegrees
            val rot = frameRotation(c); helper.setFrameRotation(rot)
            main.post { frameRotationShown = rot; displayDegreesShown = deg }

            // summary: size × fps@ + AF quality, e.g. "1280×720@60 AF*"
            val afModes = c.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: intArrayOf()
            val continuous = afModes.toList().contains(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            val calibrated = c.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION) ==
                CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED
            val info = "${streamSize.width}×${streamSize.height}@${fpsRange.upper}" +
                if (continuous) (if (calibrated) " AF" else " AF*") else " FF"

            publishLenses(c)
            // A new configuration drops any lock or bias shown in the UI.
            main.post { captureInfo = info; aeafLocked = false; focusHeld = false; exposureBias = 0f }

            // reset manual controls (a lock's pending AE lock too); recreate the session if the
            // camera is open, otherwise start() does it
            handler.removeCallbacks(lockAe)
            afMode = CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO
            afRegions = null; aeRegions = null; aeLock = false; evIndex = 0
            // Open camera: the session is rebuilt so the new size and fps take effect.
            if (device != null) createSession()
        }
    }

    var captureInfo by mutableStateOf(""); private set

    /** Pick an FPS range: the exact target, else fixed 60 when the target is above 60, else the
     *  highest range not above the target, else the range with the highest upper bound. */
    private fun pickFpsRange(c: CameraCharacteristics, target: Int): Range<Int> {
        val available = c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)?.toList()
            ?: listOf(Range(30, 30))
        // Example: target 120 with [15,30], [30,30] and [60,60] available. There is no exact
        // match, so fixed [60,60] is chosen by the next rule.
        available.firstOrNull { it.lower == target && it.upper == target }?.let { return it }
        // fixed 60 for a >60 target
        available.firstOrNull { it.lower == 60 && it.upper == 60 && target > 60 }?.let { return it }
        // best-bounded: highest supported upper <= target, then highest lower
        available.filter { it.upper <= target }.maxWithOrNull(compareBy({ it.upper }, { it.lower }))?.let { return it }
        return available.maxByOrNull { it.upper }!!
    }

    /** Rotation that keeps the encoded frame upright at the current device orientation. */
    val rotation: Int get() = chars?.let(::frameRotation) ?: 0
    /** Activity orientation matching the sensor: reverse landscape for a 270° sensor, else landscape. */
    val activityOrientation: Int get() = if ((chars?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90) == 270) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    /** Frame rotation that makes the encoded video stay upright as the phone rotates:
     *  (sensor - display) mod 360. */
    private fun frameRotation(c: CameraCharacteristics): Int {
        val sensor = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        // +360 keeps the result non-negative for degrees in 0..359. Example: sensor 90, display
        // 270 gives (90−270+360)%360 = 180.
        return ((sensor - displayDegrees) + 360) % 360
    }

    private fun publishLenses(c: CameraCharacteristics) {
        val list = mutableListOf<Lens>()
        val zr = zoomRange
        if (zr != null) {
            // An ultrawide chip appears only when the range reaches clearly below 1×, e.g. 0.6
            // gives "0.6".
            if (zr.lower < 0.95f) list += Lens(fmt(zr.lower), zr.lower)
            list += Lens("1", 1f)
            if (zr.upper >= 2f) list += Lens("2", 2f)
            if (zr.upper >= 3f) list += Lens("3", 3f)
            if (zr.upper >= 5f) list += Lens("5", 5f)
        } else {
            list += Lens("1", 1f)
            if (maxDigitalZoom >= 2f) list += Lens("2", 2f)
        }
        // Every configure() resets zoom to 1×, matching the reset lens list.
        zoomRatio = 1f
        main.post { lenses = list; zoom = 1f }
    }
    private fun fmt(v: Float) = if (kotlin.math.abs(v - v.roundToInt()) < 0.05f) v.roundToInt().toString()
        else String.format("%.1f", v)

    fun start() {
        handler.post {
            wantOpen = true
            val id = cameraId ?: run { main.post { error = "No back camera" }; return@post }
            // Already open: wantOpen is set true but nothing is reopened.
            if (device != null) return@post
            // The frame listener and onCapturerStarted run only on the first start().
            if (!listening) {
                listening = true
                helper.startListening { frame -> observer.onFrameCaptured(frame) }
                observer.onCapturerStarted(true)
            }
            runCatching {
                mgr.openCamera(id, executor, object : CameraDevice.StateCallback() {
                    override fun onOpened(cam: CameraDevice) {
                        // stop() may have run while the open was pending. The late device is
                        // closed at once so it does not stay open with nobody tracking it.
                        if (!wantOpen) { cam.close(); return }
                        device = cam
                        main.post { error = null }
                        createSession()
                    }
                    override fun onDisconnected(cam: CameraDevice) {
                        // Only clear state when the callback belongs to the current device. A late
                        // callback from an earlier device must not drop a newer one.
                        cam.close(); if (device === cam) { device = null; session = null }
                        main.post { running = false; error = "Camera is used by another app" }
                    }
                    override fun onError(cam: CameraDevice, code: Int) {
                        cam.close(); if (device === cam) { device = null; session = null }
                        main.post { running = false; error = "Camera error $code" }
                    }
                })
            }.onFailure { main.post { error = "Cannot open camera: ${it.message}" } }
        }
    }

    fun stop() {
        handler.post {
            wantOpen = false
            // Close errors are ignored so stop() always clears both references.
            runCatching { session?.close() }; session = null
            runCatching { device?.close() }; device = null
            main.post { running = false }
        }
    }

    /** Recreate the capture session with/without the recorder surface (RECORDING). */
    fun setRecorderSurface(s: Surface?, then: () -> Unit = {}) {
        handler.post {
            recorderSurface = s
            // then runs after the new session is configured, or at once when no camera is open.
            if (device != null) createSession(then) else then()
        }
    }

    /**
     * Reads characteristics only. Returns the exact size, else the largest 16:9 size that fits the
     * mode and is at least 1280 wide, else null.
     */
    fun recorderSize(mode: RecordMode): Size? {
        val c = chars ?: return null
        val map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return null
        val outs = map.getOutputSizes(MediaRecorder::class.java).toList()
        return outs.firstOrNull { it.width == mode.width && it.height == mode.height }
            ?: outs.filter { it.width <= mode.width && it.height <= mode.height &&
                kotlin.math.abs(it.width * 9 - it.height * 16) < 32 && it.width >= 1280 }
                .maxByOrNull { it.width * it.height }
    }

    private fun createSession(then: () -> Unit = {}) {
        val cam = device ?: run { then(); return }
        runCatching { session?.close() }; session = null
        // The buffer size is reapplied on every session because configure() can change streamSize.
        val st = helper.surfaceTexture.also { it.setDefaultBufferSize(streamSize.width, streamSize.height) }
        // Created once and reused across sessions, since it wraps the same helper texture.
        if (streamSurface == null) streamSurface = Surface(st)
        val outputs = mutableListOf(OutputConfiguration(streamSurface!!))
        recorderSurface?.let { outputs += OutputConfiguration(it) }
        val cb = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                // The device closed or changed while this session was being configured, so the
                // stale session is closed. then() still runs on every path, including failure, so
                // callers of setRecorderSurface are never left waiting.
                if (device !== cam) { s.close(); then(); return }
                session = s; repeat(); main.post { running = true }; then()
            }
            override fun onConfigureFailed(s: CameraCaptureSession) {
                main.post { error = "Camera can't run this combination; try a lower quality" }; then()
            }
        }
        val config = SessionConfiguration(SessionConfiguration.SESSION_REGULAR, outputs, executor, cb)
        runCatching { cam.createCaptureSession(config) }
            .onFailure { main.post { error = "Camera session failed: ${it.message}" }; then() }
    }

    // ---- capture requests ----

    private fun baseRequest(): CaptureRequest.Builder? {
        val cam = device ?: return null
        val b = cam.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
        streamSurface?.let { b.addTarget(it) }
        recorderSurface?.let { b.addTarget(it) }
        // always AUTO so the ISP auto-exposes
        b.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange)
        b.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
        // throughput ISP for higher sustained FPS; this isn't an exposure control
        b.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_FAST)
        b.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_FAST)
        b.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
        b.set(CaptureRequest.CONTROL_AE_LOCK, aeLock)
        b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evIndex)
        val modes = chars?.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: intArrayOf()
        // Set only when supported; otherwise the template default AF mode stays.
        if (modes.contains(afMode)) b.set(CaptureRequest.CONTROL_AF_MODE, afMode)
        // Regions are sent only when the camera meters at least one. Null clears earlier regions.
        if ((chars?.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0) > 0)
            b.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions)
        if ((chars?.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) ?: 0) > 0)
            b.set(CaptureRequest.CONTROL_AE_REGIONS, aeRegions)
        // SCALER_ROTATE_AND_CROP: always NONE when supported; frames are rotated downstream ([rotation]).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val rc = chars?.get(CameraCharacteristics.SCALER_AVAILABLE_ROTATE_AND_CROP_MODES) ?: intArrayOf()
            if (rc.contains(CameraMetadata.SCALER_ROTATE_AND_CROP_NONE))
                b.set(CaptureRequest.SCALER_ROTATE_AND_CROP, CameraMetadata.SCALER_ROTATE_AND_CROP_NONE)
        }
        // Zoom ratio where the camera reports a range, otherwise centre-crop zoom.
        if (hasZoomRatio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) b.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio)
        else b.set(CaptureRequest.SCALER_CROP_REGION, cropFor(zoomRatio))
        return b
    }

    private fun cropFor(z: Float): Rect {
        val a = active
        // z must be at least 1, which zoomTo ensures on this path. Example: 4000×3000 at z=2 gives
        // 2000×1500 centred, Rect(1000, 750, 3000, 2250).
        val cw = (a.width() / z).toInt(); val ch = (a.height() / z).toInt()
        val cx = a.centerX(); val cy = a.centerY()
        return Rect(cx - cw / 2, cy - ch / 2, cx + cw / 2, cy + ch / 2)
    }

    /** Live rotation diagnostics. */
    val orientationInfo: String get() {
        val sensor = chars?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: -1
        val rc = appliedRotateAndCrop
        val rcStr = when (rc) { null -> ""; CameraMetadata.SCALER_ROTATE_AND_CROP_NONE -> ""
            CameraMetadata.SCALER_ROTATE_AND_CROP_90 -> " RC90"; CameraMetadata.SCALER_ROTATE_AND_CROP_180 -> " RC180"
            CameraMetadata.SCALER_ROTATE_AND_CROP_270 -> " RC270"; CameraMetadata.SCALER_ROTATE_AND_CROP_AUTO -> " RCauto"
            else -> " RC?" }
        return "s$sensor d$displayDegreesShown" +
            (if (frameRotationShown != 0) " rot$frameRotationShown" else "") + rcStr
    }

    /**
     * Quietly does nothing without a session or device; request errors are swallowed.
     */
    private fun repeat() {
        val s = session ?: return
        val req = baseRequest() ?: return
        runCatching { s.setRepeatingRequest(req.build(), resultWatch, handler) }
    }

    /**
     * CANCEL clears any scan in progress so START begins a fresh one. Triggers go out as single
     * captures; repeat() then restores the repeating request without a trigger, so AF is not
     * retriggered every frame.
     */
    private fun triggerAf() {
        val s = session ?: return
        baseRequest()?.let {
            it.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
            runCatching { s.capture(it.build(), null, handler) }
        }
        baseRequest()?.let {
            it.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
            runCatching { s.capture(it.build(), null, handler) }
        }
        repeat()
    }

    // ---- public controls ----

    fun select(lens: Lens) { zoomTo(lens.zoom) }

    val currentZoom: Float get() = zoomRatio

    /** Free continuous zoom, clamped to the hardware range (at most 15×). */
    fun zoomTo(z: Float) {
        handler.post {
            val zr = zoomRange
            val lo = zr?.lower ?: 1f; val hi = zr?.upper ?: maxDigitalZoom
            // The hardware range is capped at 15×.
            zoomRatio = z.coerceIn(lo, minOf(hi, 15f))
            repeat()
            main.post { zoom = zoomRatio }
        }
    }

    /** Map a normalized screen tap to a metering rect in the current crop, in sensor coords. */
    private fun region(normX: Float, normY: Float): Array<MeteringRectangle> {
        // With CONTROL_ZOOM_RATIO, metering coordinates already refer to the zoomed field of view,
        // so the full active array is used. With crop-region zoom, the tap must land inside the
        // current crop.
        val a = if (hasZoomRatio) active else cropFor(zoomRatio)
        // normX/normY are in the current frame orientation; map back to the sensor's unrotated
        // frame so touch stays correct at 180/270
        val (nx, ny) = when (rotation) {
            90 -> normY to (1f - normX)
            180 -> (1f - normX) to (1f - normY)
            270 -> (1f - normY) to normX
            else -> normX to normY
        }
        val cx = a.left + (nx * a.width()).toInt()
        val cy = a.top + (ny * a.height()).toInt()
        // Box half-size is 8% of the shorter side, e.g. 3000 gives 240 (a 480-pixel square). It is
        // clipped to the area bounds below, so a box at an edge gets smaller.
        val half = (minOf(a.width(), a.height()) * 0.08f).toInt()
        val r = Rect(max(a.left, cx - half), max(a.top, cy - half),
            minOf(a.right, cx + half), minOf(a.bottom, cy + half))
        return arrayOf(MeteringRectangle(r, MeteringRectangle.METERING_WEIGHT_MAX - 1))
    }

    /** Tap-to-focus & expose at a point, staying in continuous AF with AE unlocked. */
    fun focus(x: Float, y: Float) {
        handler.post {
            val r = region(x, y)
            aeRegions = r; afRegions = r
            afMode = CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO
            // A lock's AE lock still pending would lock exposure after this release.
            handler.removeCallbacks(lockAe)
            aeLock = false
            triggerAf()
            main.post { aeafLocked = false; focusHeld = false }
        }
    }

    /** Lock focus AND exposure at a point: AE+AF lock together (locks lighting until unlocked). */
    fun lock(x: Float, y: Float) {
        handler.post {
            val r = region(x, y)
            aeRegions = r; afRegions = r
            aeLock = false
            afMode = CameraCharacteristics.CONTROL_AF_MODE_AUTO
            triggerAf()
            main.post { aeafLocked = true; focusHeld = false }
        }
        // Posted separately so it runs after the trigger above on the same serial handler. AE then
        // meters the new region unlocked for 800 ms before it is locked and the repeating request
        // is rebuilt with AE_LOCK on, unless a focus, unlock or configure comes first.
        handler.postDelayed(lockAe, 800)
    }

    private val lockAe = Runnable { aeLock = true; repeat() }

    private var lastTap: Offset? = null

    /**
     * A tap focuses and meters at the point. A second tap on the same spot (within 8% of the
     * preview's shorter side of the first) locks AE/AF there and returns true; a tap while locked
     * releases the lock and focuses at the new point.
     */
    fun onTap(nx: Float, ny: Float, w: Float, h: Float, off: Offset): Boolean {
        val prev = lastTap
        val same = prev != null && (prev - off).getDistance() < minOf(w, h) * 0.08f
        lastTap = if (same || aeafLocked) null else off
        if (same && !aeafLocked) { lock(nx, ny); return true }
        focus(nx, ny)
        return false
    }

    /** Release: back to continuous AF/AE. */
    fun unlock() { focus(0.5f, 0.5f) }

    /** AF once at the center and hold focus there; AE stays free. */
    fun focusAndHold() {
        handler.post {
            // Only AF regions change; AE regions and AE lock stay as they were.
            afRegions = region(0.5f, 0.5f)
            afMode = CameraCharacteristics.CONTROL_AF_MODE_AUTO
            triggerAf()                          // one-shot: hold at that distance, AE free
            main.post { focusHeld = true }
        }
    }

    /** Return to continuous AF. */
    fun releaseFocus() {
        handler.post {
            afMode = CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO
            repeat()
            main.post { focusHeld = false }
        }
    }

    /** Manual exposure-compensation bias in EV stops (0 = auto). Snaps to the hardware EV step. */
    fun applyExposureBias(ev: Float) {
        handler.post {
            val c = chars ?: return@post
            val step = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP) ?: return@post
            val stepF = step.toFloat()
            val range = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) ?: return@post
            // Snap to the nearest step and clamp. Example: step 1/6, ev 0.5 gives index 3. The
            // published bias is the snapped value, 3 × 1/6.
            evIndex = (ev / stepF).roundToInt().coerceIn(range.lower, range.upper)
            repeat()
            main.post { exposureBias = evIndex * stepF }
        }
    }

}
