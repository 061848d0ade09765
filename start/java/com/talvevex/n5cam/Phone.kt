/*
 * Makes a Robolectric application look like a phone held in landscape, with permissions granted, a
 * back camera, an H.264 surface encoder, a GPS fix, Wi-Fi and a battery reading. setUp must run
 * first: it stores the ConnectivityManager that run() hands to network() on every step. network()
 * announces Wi-Fi to each callback registered so far, and the told set makes sure each one is told
 * once. run() moves wall time and the main looper forward together in 10 ms steps. screenshots()
 * draws every laid-out window into a PNG.
 */
package com.talvevex.n5cam

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.location.LocationManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.util.Range
import android.util.Rational
import android.util.Size
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Surface
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File
import java.time.Duration

/**
 * The host's part of the phone on Robolectric: what a phone supplies and a user grants. The app
 * itself is started by the caller, through its launcher intent or a link.
 */
object Phone {
    /**
     * Set by setUp and null until then, in which case network() does nothing.
     */
    private var cm: ConnectivityManager? = null
    /**
     * Callbacks already sent onAvailable; setUp clears the set, so callbacks in a new app are told
     * again.
     */
    private val told = mutableSetOf<ConnectivityManager.NetworkCallback>()

    fun setUp(app: Application) {
        // Held horizontally, as the app asks.
        RuntimeEnvironment.setQualifiers("w780dp-h360dp-land")
        // The display rotation is set along with the qualifiers, so code that reads the display
        // sees ROTATION_90 as well.
        shadowOf(app.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)).setRotation(Surface.ROTATION_90)
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // Registered under id 0 with the characteristics built by backCamera().
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", backCamera())
        // An H.264 hardware encoder that takes a surface, as the phone's codec list has it.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("c2.n5.avc.encoder").setIsEncoder(true)
                .setIsHardwareAccelerated(true).setIsVendor(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(true)
                        .setProfileLevels(arrayOf(
                            profile(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh),
                            profile(MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline)))
                        .setColorFormats(intArrayOf(
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar))
                        .build()
                ).build()
        )
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 38.7223; longitude = -9.1393; accuracy = 12f
            // Both timestamps are taken now, so the fix's age reads as zero when it is first read.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Wi-Fi with internet, told to every network callback as it registers (see run()).
        val cm = app.getSystemService(ConnectivityManager::class.java).also { cm = it; told.clear() }
        // Capabilities go on the active network; network() reads them back and passes them to each
        // callback.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi())
        val battery = shadowOf(app.getSystemService(BatteryManager::class.java))
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 87)
        battery.setIsCharging(false)
    }

    /**
     * Builds Wi-Fi capabilities with internet, validated, not metered and not restricted.
     */
    private fun wifi(): NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also {
        val s = Shadow.extract<ShadowNetworkCapabilities>(it)
        s.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        for (c in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) s.addCapability(c)
    }

    /** Tells callbacks registered since the last call that the network is up. */
    private fun network() {
        val cm = cm ?: return
        // toList copies the list, so callbacks registered inside onAvailable do not disturb the
        // loop. told.add returns false for any callback already told, which skips it.
        for (cb in shadowOf(cm).networkCallbacks.toList()) if (told.add(cb)) {
            cb.onAvailable(cm.activeNetwork!!)
            cb.onCapabilitiesChanged(cm.activeNetwork!!, cm.getNetworkCapabilities(cm.activeNetwork)!!)
        }
    }

    /**
     * Every profile is paired with level 4.2.
     */
    private fun profile(p: Int) = MediaCodecInfo.CodecProfileLevel().apply { profile = p; level = MediaCodecInfo.CodecProfileLevel.AVCLevel42 }

    /** A back camera with a 0.6x to 10x zoom range, 720p and 1080p outputs and continuous AF. */
    fun backCamera(): CC {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = Shadow.extract<ShadowCameraCharacteristics>(c)
        s.set(CC.LENS_FACING, CC.LENS_FACING_BACK)
        s.set(CC.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CC.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        s.set(CC.SENSOR_ORIENTATION, 90)
        // A 4000 by 3000 active array, in a 4:3 shape.
        s.set(CC.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        s.set(CC.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(Size(1280, 720)).addOutputSize(Size(1920, 1080)).build())
        s.set(CC.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30), Range(60, 60)))
        s.set(CC.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CC.CONTROL_AF_MODE_AUTO, CC.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
        s.set(CC.LENS_INFO_FOCUS_DISTANCE_CALIBRATION, CC.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED)
        s.set(CC.CONTROL_ZOOM_RATIO_RANGE, Range(0.6f, 10f))
        // A step of 1/3 over -6..6 gives exposure compensation of -2 to +2 EV.
        s.set(CC.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
        s.set(CC.CONTROL_AE_COMPENSATION_RANGE, Range(-6, 6))
        s.set(CC.CONTROL_MAX_REGIONS_AF, 1)
        s.set(CC.CONTROL_MAX_REGIONS_AE, 1)
        return c
    }

    /** Lets the main looper and the clock run in real time for [ms], or until [until] holds. */
    fun run(ms: Long, until: () -> Boolean = { false }): Boolean {
        // The deadline is wall-clock time, so run(20_000) takes about 20 real seconds. Each step
        // sleeps 10 ms and then advances the looper by the same 10 ms.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // The network is announced on every step, so callbacks registered during the run are
            // told within one step.
            network()
            // When until holds, run returns before sleeping. After the deadline it is checked once
            // more, and that result is returned.
            if (until()) return true
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        return until()
    }

    /** Saves each window on screen (the activity, then any dialog) as target/screens/<name>[-i].png. */
    @Suppress("UNCHECKED_CAST")
    fun screenshots(name: String): List<File> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val global = wmg.getMethod("getInstance").invoke(null)
        // Reads the private mViews list of WindowManagerGlobal by reflection.
        val views = wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        val dir = File("target/screens").apply { mkdirs() }
        // Windows not yet laid out have zero size and are dropped before numbering, so the first
        // window kept gets the plain name.
        return views.filter { it.width > 0 && it.height > 0 }.mapIndexed { i, v ->
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            // PNG is lossless, so the quality value of 100 changes no pixels.
            File(dir, if (i == 0) "$name.png" else "$name-$i.png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        }
    }
}
