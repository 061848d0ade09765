package com.talvevex.n5cam

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.Surface
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so flipping it in the camera callback recomposes CameraScreen from the text
     * prompt to the preview; it also gates m.onResume and m.onPause.
     */
    private var hasCamera by mutableStateOf(false)
    /**
     * Plain field shared by askLocationIfNeeded and the message LaunchedEffect, so at most one
     * location prompt is shown per activity instance; it is not saved in the bundle, so a
     * recreated activity may ask again.
     */
    private var askedLocation = false

    /**
     * The result is ignored; nothing on this screen changes with the notification permission.
     */
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* best-effort */ }

    /**
     * The notification prompt is chained here, after the camera answer, whatever that answer is.
     */
    private val askCamera =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            hasCamera = granted
            // The activity's onResume already ran while hasCamera was false and skipped
            // m.onResume, so this call is what starts it.
            if (granted) m.onResume() // start the preview now that it's allowed
            askNotificationsOnce()
        }

    // Whatever the outcome, let the stream log re-check its permission state.
    private val askLocation =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            m.streamLog.permissionChanged()
        }

    // Ask for location once per session, only while the model is off and the
    // stream log is enabled but lacks the permission.
    private fun askLocationIfNeeded() {
        if (!askedLocation && !m.isOn &&
            m.streamLog.enabled && !m.streamLog.hasPermission()
        ) {
            // Set before launching, because the permission dialog pauses and resumes the activity
            // and the next onResume would otherwise launch a second request.
            askedLocation = true
            askLocation.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ))
        }
    }

    private fun askNotificationsOnce() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that
        // nothing is asked. There is no once-flag, so it asks again each time this runs while the
        // permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // The app-wide model shared through the context.
    internal val m get() = model

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while the camera is up.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The orientation comes from m.camera and is set before any content is composed.
        requestedOrientation = m.camera.activityOrientation
        // Letting content draw under the system bars goes with hiding them below, so the preview
        // can use the whole screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Full-screen: all system bars hidden; a swipe shows them transiently.
        with(WindowInsetsControllerCompat(window, window.decorView)) {
            hide(WindowInsetsCompat.Type.systemBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        hasCamera = checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        // Either the camera prompt runs (its callback then asks for notifications) or the camera
        // is already allowed and notifications are asked right away.
        if (!hasCamera) askCamera.launch(Manifest.permission.CAMERA)
        else askNotificationsOnce()
        // Covers the launch intent; later links to a reused instance arrive through onNewIntent.
        handleLink(intent) // n5cam:// link used to launch the app
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // When a message becomes current and location has not been
                // granted yet, ask for it once (guarded by askedLocation).
                val current = m.messages.current
                // Keyed on the message id, so the effect reruns once per new message and does
                // nothing while no message is current. Unlike askLocationIfNeeded it does not look
                // at m.isOn or streamLog.enabled.
                LaunchedEffect(current?.id) {
                    if (current != null && !askedLocation && !m.streamLog.hasPermission()) {
                        askedLocation = true
                        askLocation.launch(arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ))
                    }
                }
                CameraScreen(
                    hasPermission = hasCamera,
                    openSettings = { startActivity(Intent(this, SettingsActivity::class.java)) },
                    onGallery = { startActivity(Intent(this, RecordingsActivity::class.java)) },
                    setDim = { dimmed ->
                        window.attributes = window.attributes.apply {
                            // 0.01f drops the window to near-minimum brightness;
                            // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system.
                            // Assigning window.attributes again is what makes the window apply the
                            // changed value.
                            screenBrightness =
                                if (dimmed) 0.01f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                        }
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    // Applies the settings code carried by an n5cam:// link.
    private fun handleLink(i: Intent?) {
        // A missing intent, missing data or any other scheme returns without touching the
        // settings.
        val uri = i?.data?.takeIf { it.scheme == "n5cam" } ?: return
        // The whole URI string is handed over, and the camera is reconfigured only after the
        // settings from it are applied.
        m.applySettingsCode(uri.toString())
        m.configureCamera()
    }

    // Current display rotation in degrees; 90 when it cannot be read.
    @Suppress("DEPRECATION")
    private fun displayDegrees(): Int {
        // Activity.display exists from API 30 (R); older versions use the deprecated
        // defaultDisplay, hence the suppression.
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) this.display
            else windowManager.defaultDisplay
        // A null display or an unknown rotation value falls through to 90.
        return when (display?.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            Surface.ROTATION_0 -> 0
            else -> 90
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        m.camera.setDisplayDegrees(displayDegrees())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Rotation may have changed while unfocused: refresh.
        if (hasFocus) m.camera.setDisplayDegrees(displayDegrees())
    }

    private val displayListener = object : DisplayManager.DisplayListener {
        // Fires for any display id; the id is ignored and this activity's own display is read
        // again. It also catches rotation changes that bring no configuration callback, such as a
        // direct 180° flip.
        override fun onDisplayChanged(id: Int) = m.camera.setDisplayDegrees(displayDegrees())
        override fun onDisplayAdded(id: Int) = Unit
        override fun onDisplayRemoved(id: Int) = Unit
    }

    override fun onResume() {
        super.onResume()
        // A null handler delivers callbacks on the calling thread's looper, here the main thread.
        getSystemService(DisplayManager::class.java)
            .registerDisplayListener(displayListener, null)
        // Refreshed at once because the rotation may have changed while paused and no display
        // event was received then.
        m.camera.setDisplayDegrees(displayDegrees())
        // Start the preview only once the camera permission is granted.
        if (hasCamera) {
            // Skipped on a first launch without permission; the askCamera callback starts it
            // instead.
            m.onResume()
            askLocationIfNeeded()
        }
    }

    override fun onPause() {
        super.onPause()
        getSystemService(DisplayManager::class.java)
            .unregisterDisplayListener(displayListener)
        // Paired with onResume through the current value of hasCamera.
        if (hasCamera) m.onPause()
    }
}

/**
 * Builds the screen as one Box whose later children draw on top of earlier ones: preview and touch
 * overlay, rotation hint, status, lens row, side controls, dim overlay, then dialogs. All state is
 * read from the model, so any change there recomposes the affected part.
 */
@Composable
private fun CameraScreen(
    hasPermission: Boolean,
    openSettings: () -> Unit,
    onGallery: () -> Unit,
    setDim: (Boolean) -> Unit
) {
    val ctx = LocalContext.current
    val app = ctx.model
    val pub = app.publisher
    val cam = app.camera

    // Slider value kept only in this composition; it returns to 0 when the screen leaves
    // composition and on a fresh tap-to-focus.
    var ev by remember { mutableStateOf(0f) }
    // Tap position plus a locked flag; an unlocked mark is cleared by the timer below, a locked
    // one stays until the lock button clears it.
    var focusMark by remember { mutableStateOf<Pair<Offset, Boolean>?>(null) }
    // Held as a state object rather than delegated, so detectPinchZoom receives the holder itself
    // and can read and write it across gestures.
    val pinchStart = remember { mutableStateOf(1f) }

    // Open settings when the model requests it
    LaunchedEffect(app.openSettingsRequest) {
        // Keyed on the request counter, so each change reruns the effect; the > 0 check skips the
        // starting value.
        if (app.openSettingsRequest > 0) openSettings()
    }
    // Report the dim state to the caller
    LaunchedEffect(app.dimmed) { setDim(app.dimmed) }
    // A server message wakes the dimmed screen
    LaunchedEffect(app.messages.current) {
        // Only wakes the screen; the dim effect above then reports false to setDim.
        if (app.messages.current != null) app.dimmed = false
    }
    LaunchedEffect(focusMark) {
        val f = focusMark
        // Each new tap changes the key, cancelling the pending 1200 ms delay and starting a new
        // one, so only the latest mark times out.
        if (f != null && !f.second) { delay(1200); focusMark = null }
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        if (hasPermission) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Preview box with the stream's aspect ratio.
                val density = LocalDensity.current
                // Width is converted to Float first so the division keeps its fraction; 1920×1080
                // gives about 1.778.
                val ratio = app.settings.quality.width.toFloat() /
                        app.settings.quality.height
                val maxW = with(density) { maxWidth.toPx() }
                val maxH = with(density) { maxHeight.toPx() }
                // Fits the largest box of that ratio: on a 2400×1080 px area, 1080 × 1.778 = 1920
                // < 2400, so w = 1920, h = 1080, ox = 240, oy = 0.
                val w = min(maxW, maxH * ratio)
                val h = w / ratio
                val ox = (maxW - w) / 2f
                val oy = (maxH - h) / 2f

                // Touch point as 0..1 coordinates inside the preview
                fun norm(p: Offset) =
                    ((p.x - ox) / w).coerceIn(0f, 1f) to ((p.y - oy) / h).coerceIn(0f, 1f)

                // The factory runs once; later recompositions only resize the view. The sink is
                // removed in onRelease before release, so the track stops handing frames to the
                // renderer before it is torn down.
                AndroidView(
                    factory = {
                        SurfaceViewRenderer(it).apply {
                            // Shares app.egl's EGL context with the video pipeline; null means no
                            // renderer event callbacks.
                            init(app.egl.eglBaseContext, null)
                            setScalingType(
                                RendererCommon.ScalingType.SCALE_ASPECT_FIT
                            )
                            setEnableHardwareScaler(true)
                            pub.track.addSink(this)
                        }
                    },
                    modifier = Modifier.align(Alignment.Center)
                        .size(with(density) {
                            w.toDp()
                        }, with(density) {
                            h.toDp()
                        }),
                    onRelease = { r ->
                        pub.track.removeSink(r)
                        r.release()
                    }
                )
                // Invisible touch overlay: tap to focus, pinch to zoom.
                Box(
                    Modifier.fillMaxSize()
                        .pointerInput(Unit) {
                            // Taps in the black bands outside the fitted preview, e.g. x < 240 in
                            // the example above, are ignored.
                            detectTapGestures { off ->
                                if (off.x < ox || off.x > ox + w ||
                                    off.y < oy || off.y > oy + h
                                ) return@detectTapGestures
                                val (nx, ny) = norm(off)
                                // Read before onTap, since onTap may change the lock state.
                                val wasLocked = cam.aeafLocked
                                val locked = cam.onTap(nx, ny, w, h, off)
                                if (!locked) {
                                    focusMark = Pair(off, false)
                                    // When onTap reports no lock, a transient mark is shown, and
                                    // the slider label goes back to 0 only if there was no lock
                                    // before the tap either.
                                    if (!wasLocked) ev = 0f
                                }
                            }
                        }
                        .pointerInput(Unit) { detectPinchZoom(cam, pinchStart) }
                )
                focusMark?.let { (off, locked) ->
                    Box(
                        Modifier.offset {
                            // Offsets by half of the 80 dp box, so the square is centred on the
                            // touch point.
                            IntOffset(
                                (off.x - 40.dp.toPx()).roundToInt(),
                                (off.y - 40.dp.toPx()).roundToInt()
                            )
                        }.size(80.dp)
                            .border(
                                1.5.dp,
                                Color.Yellow
                            )
                    ) {
                        // Placed 14 dp above the box's top edge.
                        if (locked) Text(
                            "AE/AF LOCK", color = Color.Yellow,
                            fontSize = 9.sp,
                            modifier = Modifier.align(Alignment.TopCenter)
                                .offset(y = (-14).dp)
                        )
                    }
                }
            }
        } else {
            // The English sentence is itself the lookup key in strings.json.
            Text(
                tr("N5Cam needs camera access. Allow it in Android " +
                        "Settings → Apps → N5Cam."),
                color = Color.White,
                modifier = Modifier.align(Alignment.Center).padding(32.dp)
            )
        }

        // Ask for landscape while the frame is shown rotated by 90°.
        if (hasPermission && app.camera.frameRotationShown % 180 != 0) {
            // frameRotationShown of 90 or 270 shows the hint; -90 also does, since -90 % 180 is
            // -90.
            Text(
                tr("⟲  Turn the device horizontally"),
                color = Color.Yellow, fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.6f),
                        RoundedCornerShape(8.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            )
        }

        // --- Top-left: status + message ---
        Column(
            Modifier.align(Alignment.TopStart)
                .padding(start = 72.dp, top = 12.dp)
        ) {
            StatusPill(app)
            // Passed through tr(), so a message equal to a key is translated and a filled-in
            // message can still match a "{0}" template key.
            pub.message?.let {
                Text(
                    tr(it), color = Color.Yellow, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp)
                        .background(Color.Black.copy(alpha = 0.5f),
                            RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                )
            }
        }

        // --- Bottom: lens buttons + stats ---
        Column(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                cam.lenses.forEach { lens ->
                    val sel = abs(cam.zoom - lens.zoom) < 0.05f
                    Box(
                        Modifier.size(38.dp).clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.5f))
                            .clickable { cam.select(lens) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            if (sel) "${lens.label}×" else lens.label,
                            color = if (sel) Color.Yellow else Color.White,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            StatsLine(app)
        }

        // --- Left edge: settings / gallery / exposure ---
        Column(
            Modifier.align(Alignment.CenterStart).fillMaxHeight()
                .width(60.dp).padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Greyed out and not clickable while app.isOn is true.
            RoundButton("⚙", enabled = !app.isOn) { openSettings() }
            RoundButton("🎞") { onGallery() }
            Spacer(Modifier.weight(1f))
            // ± exposure slider (vertical-ish)
            Column(
                Modifier.background(Color.Black.copy(alpha = 0.35f),
                    RoundedCornerShape(20.dp))
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The sign is always shown, e.g. 1/3 becomes "+0.3"; String.format uses the
                // default locale, so the decimal separator follows the device.
                Text(String.format("%+.1f", ev), color = Color.Yellow,
                    fontSize = 10.sp)
                Box(Modifier.size(30.dp, 130.dp),
                    contentAlignment = Alignment.Center) {
                    // Snapping works in thirds: a raw 0.5 gives 1.5, roundToInt rounds it to 2, so
                    // ev = 0.667; -0.5 gives -1.5, rounded to -1, so ev = -0.333. The 130 dp
                    // slider is rotated -90°, so inside its 30×130 box it runs vertically with -2
                    // at the bottom.
                    Slider(
                        value = ev,
                        onValueChange = {
                            // snap to 1/3 EV steps and apply right away
                            ev = (it * 3).roundToInt() / 3f
                            cam.applyExposureBias(ev)
                        },
                        valueRange = -2f..2f,
                        modifier = Modifier.width(130.dp)
                            .rotate(-90f),
                        colors = SliderDefaults.colors(
                            thumbColor = Color.Yellow,
                            activeTrackColor = Color.Yellow
                        )
                    )
                }
                Text("±", color = Color.White, fontSize = 11.sp)
            }
            // Shown only while the camera reports a lock; pressing it also clears any mark on
            // screen.
            if (cam.aeafLocked) {
                RoundButton("🔒", color = Color.Yellow) {
                    cam.unlock(); focusMark = null
                }
            }
            Spacer(Modifier.weight(1f))
        }

        // --- Right edge: dim / focus / red button ---
        Column(
            Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                .width(96.dp).padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only toggles the model flag; the setDim effect applies the brightness change.
            RoundButton("☾") { app.dimmed = !app.dimmed }
            Box(contentAlignment = Alignment.Center) {
                RoundButton(
                    "◎",
                    color = if (cam.focusHeld) Color.Yellow else Color.White
                ) {
                    // The same button sets the hold and releases it, depending on focusHeld.
                    if (cam.focusHeld) cam.releaseFocus() else cam.focusAndHold()
                }
                Text(
                    if (cam.focusHeld) "HOLD" else "AF",
                    color = if (cam.focusHeld) Color.Yellow else Color.White,
                    fontSize = 8.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.offset(y = 19.dp)
                )
            }
            Spacer(Modifier.weight(1f))
            // Start / Stop
            Box(
                Modifier.size(78.dp)
                    .border(4.dp, Color.White, CircleShape)
                    .clickable {
                        // When startBroadcast returns false, settings are opened instead.
                        if (app.isOn) app.stopBroadcast()
                        else if (!app.startBroadcast()) openSettings()
                    },
                contentAlignment = Alignment.Center
            ) {
                // A square means stop while on; the round red button means start.
                if (app.isOn) {
                    Box(Modifier.size(32.dp)
                        .background(Color.Red, RoundedCornerShape(6.dp)))
                } else {
                    Box(
                        Modifier.size(64.dp).background(Color.Red, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(tr("Go Live"), color = Color.White, fontSize = 13.sp,
                            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                            lineHeight = 14.sp)
                    }
                }
            }
            NetBadge(app.netQuality())
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.height(18.dp))
        }

        // Dim overlay; a tap wakes the screen.
        if (app.dimmed) {
            // Declared after the controls, so it covers them and takes their taps; one tap only
            // wakes the screen, it does not press anything beneath.
            Box(
                Modifier.fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.85f))
                    .clickable { app.dimmed = false }
            )
        }

        // Alert dialog
        app.alert?.let { (title, text) ->
            AlertDialog(
                onDismissRequest = { app.alert = null },
                confirmButton = {
                    TextButton({ app.alert = null }) { Text(tr("OK")) }
                },
                title = { Text(title) },
                text = { Text(text) }
            )
        }

        // Server message: closed only with OK, neither the outside tap
        // nor the back key dismisses it.
        app.messages.current?.let { msg ->
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton({ app.messages.ok() }) { Text(tr("OK")) }
                },
                title = { Text(msg.title) },
                text = { Text(msg.text) },
                properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false
                )
            )
        }
    }
}

/**
 * The dot appears only while app.isOn; it is red and blinking when the publisher is LIVE and
 * steady yellow otherwise. The label turns red only when LIVE.
 */
@Composable
private fun StatusPill(app: AppModel) {
    val pub = app.publisher
    val live = pub.state == Publisher.State.LIVE
    // The transition always runs; its alpha is applied only while live.
    val t = rememberInfiniteTransition("blink")
    val a by t.animateFloat(
        initialValue = 1f, targetValue = 0.2f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "a"
    )
    Row(
        Modifier.background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(14.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (app.isOn) {
            Box(
                Modifier.size(9.dp).alpha(if (live) a else 1f)
                    .background(if (live) Color.Red else Color.Yellow, CircleShape)
            )
        }
        Text(tr(app.statusText), color = if (live) Color.Red else Color.White,
            fontSize = 14.sp, fontWeight = FontWeight.Bold)
        pub.liveSince?.let {
            // Elapsed time in whole seconds, clamped at 0 if now is behind liveSince; 125000 ms
            // gives 125 s, shown as "02:05". There is no hour field, so 3700 s shows as "61:40".
            val sec = ((app.now - it) / 1000).coerceAtLeast(0)
            Text(String.format("%02d:%02d", sec / 60, sec % 60),
                color = Color.White, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
        }
        if (app.recording) {
            Text("● REC ${formatBytes(app.recBytes)}", color = Color.Red, fontSize = 12.sp)
        }
    }
}

@Composable
private fun StatsLine(app: AppModel) {
    // Stream figures appear only while on and once the stats report a width; otherwise the
    // camera's capture info stands in their place.
    val s = app.publisher.stats
    val parts = mutableListOf<String>()
    if (app.isOn && s.width > 0) {
        parts += "${s.width}×${s.height}"
        parts += "${s.fps.roundToInt()} fps"
        // kbps is divided by 1000.0, so 4500 shows as "4.5 Mbps".
        parts += String.format("%.1f Mbps", s.kbps / 1000.0)
        s.rttMs?.let { parts += "RTT $it ms" }
        if (s.proto.isNotEmpty()) parts += s.proto
    } else {
        parts += app.camera.captureInfo
    }
    parts += app.camera.orientationInfo
    // battery is a fraction: 0.87 shows as 87%, with ⚡ added while charging.
    parts += "🔋 ${(app.battery * 100).roundToInt()}%${if (app.charging) "⚡" else ""}"
    if (s.limitation.isNotEmpty() && app.isOn) parts += "limited: ${s.limitation}"
    // Checked from the highest level down so only one label appears; the platform's thermal levels
    // are ordered integers, so EMERGENCY and SHUTDOWN also show the overheating label.
    if (app.thermal >= PowerManager.THERMAL_STATUS_CRITICAL) parts += tr("🌡 OVERHEATING")
    else if (app.thermal >= PowerManager.THERMAL_STATUS_SEVERE) parts += tr("🌡 hot")

    Text(
        parts.joinToString(" · "),
        color = Color.White, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
        modifier = Modifier.background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}

/**
 * Circular 44 dp button; when disabled it is drawn at 40% opacity and its click handler is turned
 * off.
 */
@Composable
private fun RoundButton(
    text: String,
    enabled: Boolean = true,
    color: Color = Color.White,
    onClick: () -> Unit
) {
    Box(
        Modifier.size(44.dp).alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = color, fontSize = 18.sp)
    }
}
