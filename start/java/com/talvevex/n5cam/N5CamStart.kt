package com.talvevex.n5cam

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start: runs N5Cam on Robolectric as a user does. The host grants what a user grants and
 * supplies the phone's camera, encoder and location, then launches MainActivity by its launcher
 * intent, or by the n5cam:// link in -Dn5cam.link, keeps it running for -Dn5cam.seconds (default
 * 20) and saves each window as target/screens/main*.png. Not a test: the test command leaves it out.
 *   mvn -q test -Dtest=N5CamStart -Dsurefire.failIfNoSpecifiedTests=false -Dn5cam.link='n5cam://config?server=http://127.0.0.1:8080'
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class N5CamStart {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<N5CamApp>()
        Phone.setUp(app)
        // Frames come as the clock runs (see Phone.run), so the status pill's endless blink can't
        // keep the looper busy forever.
        ShadowChoreographer.setPaused(true)
        val link = System.getProperty("n5cam.link").orEmpty()
        val intent = if (link.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()
        Phone.run(1500)
        Phone.screenshots("main").forEach { println("screen: ${it.path}") }
        Phone.run((System.getProperty("n5cam.seconds") ?: "20").toLong() * 1000)
        val m = activity.model
        println("state: ${m.statusText}; configured: ${m.settings.isConfigured}; camera: ${m.camera.captureInfo}")
        Phone.screenshots("main-end").forEach { println("screen: ${it.path}") }
    }
}
