/*
 * Drives the main screen against a StubServer running as its own process. It covers going live and
 * stopping, reconnecting after a network change, recording the original while live and uploading
 * it afterwards, refusals that open the settings, and the stream log's events. Each test gets a
 * fresh StubServer with a new temporary folder, so checks can read what the server wrote there:
 * sessions, uploaded files and logs. After each test Fixture.close ends the activities before the
 * server process is stopped.
 */
package com.talvevex.n5cam

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import android.net.ConnectivityManager

/** Jobs 4, 5 and 11: going live against the stub server, the original recorded meanwhile, the stream log. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    /**
     * Built through Fixture.composeRule, so compose's main dispatcher is running again before this
     * test's compose waits for idle.
     */
    @get:Rule val compose = Fixture.composeRule()
    private val server = StubServer()

    /**
     * Activities close first so their recomposers wind down; then the server process is destroyed
     * and waited for.
     */
    @After fun stop() { Fixture.close(); server.close() }

    /** The main screen, configured for the stub server, with its preview running. */
    private fun mainScreen(): N5CamApp {
        // Settings point at the stub server and its password before MainActivity launches.
        val app = Fixture.app()
        Fixture.configure(app, server)
        Fixture.launch<MainActivity>()
        Fixture.await("the preview") { app.model.camera.running }
        // The LIVE dot blinks without end: frames come only as the test advances the clock.
        compose.mainClock.autoAdvance = false
        return app
    }

    /**
     * The click only starts the connection, so the state is CONNECTING at once and LIVE later. The
     * server keeps one folder per session.
     */
    @Test fun goLiveThenStop() {
        val app = mainScreen()
        val m = app.model
        compose.onNodeWithText("Go Live").performClick()
        assertEquals(Publisher.State.CONNECTING, m.publisher.state)
        Fixture.await("LIVE") { m.publisher.state == Publisher.State.LIVE }
        Fixture.awaitText(compose, "LIVE")
        assertEquals(1, server.dir.resolve("sessions").list()!!.size)
        // The stats line shows the stream's size and frame rate. Tapping the label that contains
        // Good then opens the loss figure.
        Fixture.awaitText(compose, "1280×720 · 60 fps")
        assertEquals(NetQuality.Level.GOOD, m.netQuality().level)
        compose.onNodeWithText("Good", substring = true).performClick()
        Fixture.awaitText(compose, "Loss: 0.0%")
        // Another network: the publisher reconnects and is live again on a new session.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Every registered network callback hears of capabilities on a new network with id 7,
        // which the publisher takes as a change of network.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(7), cm.getNetworkCapabilities(cm.activeNetwork)!!) }
        Fixture.await("the reconnect") { m.publisher.message == "Network changed, reconnecting…" }
        Fixture.await("LIVE again") { m.publisher.state == Publisher.State.LIVE && m.publisher.message == null }
        // The old session is removed with a DELETE and a new one is created, so the folder again
        // holds exactly one.
        Fixture.await("one session") { "DELETE" in server.requests && server.dir.resolve("sessions").list()!!.size == 1 }
        m.stopBroadcast()
        compose.mainClock.advanceTimeBy(500)
        assertEquals(Publisher.State.IDLE, m.publisher.state)
        // The session folder empties once the server has handled the DELETE for the stopped
        // stream.
        Fixture.await("DELETE of the session") { server.dir.resolve("sessions").list()!!.isEmpty() }
        Fixture.awaitText(compose, "Go Live")
    }

    /**
     * With no record mode set, startBroadcast also records the original. The test waits both for
     * written bytes and for the REC badge on screen.
     */
    @Test fun theOriginalIsRecordedWhileLiveThenUploaded() {
        val m = mainScreen().model
        assertTrue(m.startBroadcast())
        Fixture.await("REC bytes") { m.recording && m.recBytes > 0 }
        Fixture.awaitText(compose, "● REC")
        m.stopBroadcast()
        // Finished as RECORDED, then uploaded once the stream is over.
        Fixture.await("the upload") { m.store.items.firstOrNull()?.status == Recording.Status.UPLOADED && !m.recording }
        // The single recording is a ts file whose stored size matches its file on the phone. The
        // server's copy under the same file name is the same, byte for byte.
        val rec = m.store.items.single()
        assertEquals("ts", rec.ext)
        assertTrue(rec.size > 0 && rec.size == m.store.file(rec).length())
        assertTrue(m.store.file(rec).readBytes().contentEquals(server.dir.resolve(rec.fileName).readBytes()))
    }

    @Test fun anOriginalStoppedBeforeItsFirstFrameIsNotKept() {
        val m = Fixture.app().model
        // prepare and begin succeed, but nothing feeds frames before finish is called.
        m.recorder.prepare(RecordMode.HD1080P60, RecordCodec.H264, 20_000_000, android.util.Size(1920, 1080))
        assertTrue(m.recorder.begin())
        assertNull(m.recorder.finish())  // the encoder's stop fails: the file is not playable
        // No Recording is added for a file that could not be finished.
        assertEquals(emptyList<Recording>(), m.store.items)
    }

    /**
     * The stub refuses this password. The app shows why, turns the broadcast off and starts
     * SettingsActivity.
     */
    @Test fun aWrongPasswordStopsAndOpensTheSettings() {
        val app = Fixture.app()
        Fixture.configure(app, server, password = "ch7:wrong")
        Fixture.launch<MainActivity>()
        compose.onNodeWithText("Go Live").performClick()
        Fixture.await("the refusal") { app.model.publisher.message != null }
        // Runs the looper a further second so the refusal has been drawn before it is checked.
        Phone.run(1000)
        compose.onNodeWithText("Wrong stream password").assertIsDisplayed()
        assertFalse(app.model.isOn)
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /**
     * With no server configured, Go Live never turns the broadcast on and opens SettingsActivity
     * instead.
     */
    @Test fun notConfiguredOpensTheSettingsInstead() {
        val app = Fixture.app()
        Fixture.launch<MainActivity>()
        compose.onNodeWithText("Go Live").performClick()
        assertFalse(app.model.isOn)
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /**
     * The stream log posts to the stub's /api/logs with the key the stub was started with. Record
     * mode OFF keeps an original out of this test.
     */
    @Test fun theStreamLogSendsStartPointsAndStop() {
        val app = Fixture.app()
        Fixture.configure(app, server)
        val s = AppSettings.get(app)
        s.updateN5User("ana"); s.updateN5Key(server.logKey); s.updateN5LogUrl("${server.url}/api/logs")
        s.updateRecordMode(RecordMode.OFF)
        Fixture.launch<MainActivity>()
        val m = app.model
        assertTrue(m.startBroadcast())
        val logs = server.dir.resolve("logs/logs.jsonl")
        Fixture.await("stream_start") { logs.exists() && "stream_start" in logs.readText() }
        Fixture.await("LIVE") { m.publisher.state == Publisher.State.LIVE }
        // Idling the main looper for POINT_EVERY_MS lets the periodic point come due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(StreamLog.POINT_EVERY_MS))
        Fixture.await("stream_point") { "stream_point" in logs.readText() }
        m.stopBroadcast()
        Fixture.await("stream_stop") { "stream_stop" in logs.readText() }
        val text = logs.readText()
        // The lines in logs.jsonl carry the user id, a latitude and the stop reason. The assertion
        // message is the whole text, so a failure shows it.
        assertTrue(text, "\"userid\":\"ana\"" in text && "Lat: 38.722300" in text && "Reason: stopped by user" in text)
    }
}
