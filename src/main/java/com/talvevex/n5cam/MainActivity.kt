package com.talvevex.n5cam

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.view.Surface
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {
    private var hasCamera by mutableStateOf(false)
    private var askedLocation = false

    /**
     * The launchers are fields, so they register during construction; registerForActivityResult
     * must be called before the activity is started.
     */
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* best-effort */ }

    private val askCamera =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            hasCamera = granted
            // onResume skipped m.onResume while the permission was missing, so the preview is
            // started here.
            if (granted) m.onResume() // start the preview now that it's allowed
            // Notifications are asked for only after the camera dialog closes, or at start when
            // the camera is already granted, so the two requests never overlap.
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
            // This is set before launching because the permission dialog pauses and resumes the
            // activity, and onResume would otherwise ask again.
            askedLocation = true
            askLocation.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ))
        }
    }

    private fun askNotificationsOnce() {
        if (Build.VERSION.SDK_INT >= 33 &&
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
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Orientation is set before the content is built, so the first layout already uses the
        // camera's orientation.
        requestedOrientation = m.camera.activityOrientation
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Full-screen: all system bars hidden; a swipe shows them transiently.
        with(WindowInsetsControllerCompat(window, window.decorView)) {
            hide(WindowInsetsCompat.Type.systemBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        hasCamera = checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (!hasCamera) askCamera.launch(Manifest.permission.CAMERA)
        else askNotificationsOnce()
        handleLink(intent) // n5cam:// link used to launch the app
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // When a message becomes current and location has not been
                // granted yet, ask for it once (guarded by askedLocation).
                val current = m.messages.current
                // Keyed on the message id, so it reruns only when a different message becomes
                // current.
                LaunchedEffect(current?.id) {
                    // Shares askedLocation with askLocationIfNeeded, so there is at most one
                    // location request per activity instance. Unlike that path, it ignores isOn
                    // and streamLog.enabled.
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
                    onOpenSettings = { startActivity(Intent(this, SettingsActivity::class.java)) },
                    onOpenGallery = { startActivity(Intent(this, RecordingsActivity::class.java)) },
                    onSetDimmed = { dimmed ->
                        window.attributes = window.attributes.apply {
                            // 0.01 is near the lowest window brightness. BRIGHTNESS_OVERRIDE_NONE
                            // hands control back to the system setting.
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
        // Intents without data, or with another scheme, are ignored.
        val uri = i?.data?.takeIf { it.scheme == "n5cam" } ?: return
        m.applySettingsCode(uri.toString())
        // The camera is reconfigured after the code is applied so that it picks up the new
        // settings.
        m.configureCamera()
    }

    // Current display rotation in degrees; 90 when it cannot be read.
    @Suppress("DEPRECATION")
    private fun displayDegrees(): Int {
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) this.display
            else windowManager.defaultDisplay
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

    /**
     * A 180-degree turn leaves the configuration unchanged, so only this listener reports it.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayChanged(id: Int) = m.camera.setDisplayDegrees(displayDegrees())
        override fun onDisplayAdded(id: Int) = Unit
        override fun onDisplayRemoved(id: Int) = Unit
    }

    override fun onResume() {
        super.onResume()
        // The listener is active only between onResume and onPause. A null handler delivers
        // callbacks on the calling thread's looper, here the main thread.
        getSystemService(DisplayManager::class.java)
            .registerDisplayListener(displayListener, null)
        m.camera.setDisplayDegrees(displayDegrees())
        // Start the preview only once the camera permission is granted.
        if (hasCamera) {
            m.onResume()
            askLocationIfNeeded()
        }
    }

    override fun onPause() {
        super.onPause()
        getSystemService(DisplayManager::class.java)
            .unregisterDisplayListener(displayListener)
        // Mirrors onResume, where the model was resumed only when the permission was held.
        if (hasCamera) m.onPause()
    }
}
