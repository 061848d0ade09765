/*
 * Checks one server message end to end on the main screen. The app polls /app/message and shows
 * the message as a dialog, waking the screen if it was dimmed. On OK it sends an acknowledgement,
 * which the stub stores under acks before removing the message file.
 */
package com.talvevex.n5cam

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

/** Job 10 (and 13's wake-up): a message from the server, its dialog and its acknowledgement. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @get:Rule val compose = Fixture.composeRule()
    private val server = StubServer()

    @After fun stop() { Fixture.close(); server.close() }

    @Test fun aMessageShowsWakesAndIsAcknowledgedWithTheLocation() {
        val app = Fixture.app()
        Fixture.configure(app, server)
        Fixture.launch<MainActivity>()
        // Dimming first lets the test check that an arriving message wakes the screen.
        app.model.dimmed = true
        // The first poll finds no message file and gets 404.
        Fixture.await("the first poll") { "GET /app/message 404" in server.requests }
        server.dir.resolve("messages/m1.json").writeText("""{"id": "m-1", "title": "Hello", "text": "Check the camera"}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))  // a 404 waits ten minutes
        Fixture.awaitText(compose, "Check the camera")
        compose.onNodeWithText("Hello").assertExists()
        assertFalse(app.model.dimmed)
        compose.onNodeWithText("OK").performClick()
        val ack = server.dir.resolve("acks/m-1.json")
        // The acknowledgement carries a latitude and both the read and shown times.
        Fixture.await("the acknowledgement, the message retired") { ack.exists() && !server.dir.resolve("messages/m1.json").exists() }
        val body = JSONObject(ack.readText())
        assertEquals(38.7223, body.getDouble("lat"), 1e-6)
        assertTrue(body.has("read_at") && body.has("shown_at"))
        compose.onNodeWithText("Check the camera").assertDoesNotExist()
    }
}
