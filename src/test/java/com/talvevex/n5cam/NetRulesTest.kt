/*
 * Checks how the app reacts to each server answer, using a small in-process HTTP server instead of
 * the stub. It covers the publisher's message for each status, the upload worker's errors and
 * backoff, message polling intervals and limits, and the stream log's queue. Answering's status
 * and body are volatile, so a test can change them mid-run and the server thread reads the new
 * values on the next request. hits counts the requests, so a test can see exactly when a poll
 * happened.
 */
package com.talvevex.n5cam

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** The network rules: answers the server may give, message parsing and waits, the log queue. */
@RunWith(RobolectricTestRunner::class)
class NetRulesTest {
    /** Answers every request with [code] and counts them. */
    private class Answering(@Volatile var code: Int, @Volatile var body: String = "") : AutoCloseable {
        /**
         * Counted after the request body is read, so a test that waits on hits sees a completed
         * request.
         */
        val hits = AtomicInteger()
        /** Declares one byte more than it sends, so the reply breaks off inside its body. */
        @Volatile var cut = false
        private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                ex.requestBody.readAllBytes(); hits.incrementAndGet()
                val b = body.toByteArray()
                // -1 tells HttpExchange there is no body. With cut set, the declared length is one
                // byte more than what is written, so the client's read ends short.
                ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size + if (cut) 1L else 0L)
                if (b.isNotEmpty()) ex.responseBody.use { it.write(b) }
                ex.close()
            }
            start()
        }
        val url = "http://127.0.0.1:${http.address.port}"
        override fun close() = http.stop(0)
    }

    /**
     * Every Answering a test makes is kept here so stop can close it.
     */
    private val servers = mutableListOf<AutoCloseable>()
    private fun answering(code: Int, body: String = "") = Answering(code, body).also { servers += it }

    @After fun stop() { Fixture.close(); servers.forEach { it.close() } }

    private fun configured(url: String): N5CamApp {
        val app = Fixture.app()
        // A server and a password are both set, so the publisher and the uploader get as far as
        // the request.
        AppSettings.get(app).apply { updateServer(url); updatePassword("c:p") }
        return app
    }

    /**
     * The publisher keeps retrying through a 503, a 400 and a 201 with an empty body, staying
     * CONNECTING with a message for each. Only the 403 turns it off.
     */
    @Test fun publisherAnswers() {
        val server = answering(503)
        val app = configured(server.url)
        val p = app.model.publisher
        p.start()
        Fixture.await("the 503") { p.message != null }
        assertEquals("Server is off — turn it on in the console", p.message)
        assertEquals(Publisher.State.CONNECTING, p.state)
        server.code = 400
        Fixture.await("a retry") { p.message == "Server rejected SDP (400)" }
        server.code = 201
        Fixture.await("a bad answer") { p.message?.startsWith("Bad SDP answer") == true }
        server.code = 403
        Fixture.await("the refusal") { !p.isOn }
        assertEquals("Wrong stream password", p.message)
    }

    /**
     * A 503 and a 500 keep the recording UPLOADING with an error while the worker retries; idling
     * 11 s passes the retry wait. A 403 through uploadNow marks it FAILED.
     */
    @Test fun workerAnswers() {
        val server = answering(503)
        val app = configured(server.url)
        val store = RecordingStore.get(app)
        val r = Recording("r503", 1, "ts", status = Recording.Status.RECORDED)
        store.file(r).writeText("x"); store.add(r)
        Uploader.kick(app)
        Fixture.await("the 503") { store.get("r503")!!.error == "server is off — waiting" }
        assertEquals(Recording.Status.UPLOADING, store.get("r503")!!.status)
        server.code = 500
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))  // the backoff
        Fixture.await("the 500") { store.get("r503")!!.error == "error 500" }
        server.code = 403
        Uploader.uploadNow(app, "r503")
        Fixture.await("the 403") { store.get("r503")!!.status == Recording.Status.FAILED }
        assertEquals("wrong password", store.get("r503")!!.error)
        // With its file gone, the next upload fails with "file missing".
        store.file(r).delete()
        Uploader.uploadNow(app, "r503")
        Fixture.await("file missing") { store.get("r503")!!.error == "file missing" }
    }

    @Test fun messagesParseAndWait() {
        val server = answering(404)
        val app = configured(server.url)
        // RecordingsActivity is launched only so that a screen is resumed.
        Fixture.launch<RecordingsActivity>()  // polls run while any screen is resumed
        val msgs = app.model.messages
        Fixture.await("the first poll") { server.hits.get() == 1 }
        // Nine minutes after the 404 no second poll has been made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9))
        Phone.run(300)
        assertEquals(1, server.hits.get())  // a 404 waits ten minutes
        server.code = 200
        // A 200 whose id the app does not accept leaves no current message.
        server.body = """{"id": "bad id", "text": "x"}"""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        Fixture.await("the second poll") { server.hits.get() == 2 }
        Phone.run(300)
        assertNull(msgs.current)
        // An over-long title and text are cut to 60 and 1000 characters.
        server.body = """{"id": "ok_1", "title": "${"T".repeat(70)}", "text": "${"x".repeat(1200)}"}"""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))  // anything else waits 30 s
        Fixture.await("the message") { msgs.current != null }
        assertEquals(60, msgs.current!!.title.length)
        assertEquals(1000, msgs.current!!.text.length)
        server.code = 503
        // The acknowledgement against a 503 is the fourth request. The failed acknowledgement
        // stays in the "messages" prefs.
        msgs.ok()
        Fixture.await("the ack attempt") { server.hits.get() == 4 }
        Phone.run(300)
        val acks = JSONArray(app.getSharedPreferences("messages", 0).getString("acks", "[]"))
        assertEquals("ok_1", acks.getJSONObject(0).getString("id"))  // kept for a retry
    }

    @Test fun aReplyThatBreaksOffStillLetsThePollsGoOn() {
        val server = answering(200, """{"id": "m1", "text": "x"}""").apply { cut = true }
        configured(server.url)
        Fixture.launch<RecordingsActivity>()
        Fixture.await("the first poll") { server.hits.get() == 1 }
        // Counted as a network failure: the next poll comes 30 s later.
        Fixture.await("the next poll") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); server.hits.get() == 2 }
    }

    @Test fun theLogQueueKeepsTwoHundredAndDropsRefused() {
        val app = Fixture.app()
        val s = AppSettings.get(app)
        s.updateN5User("ana"); s.updateN5Key("k"); s.updateN5LogUrl("http://127.0.0.1:9/api/logs")
        val log = app.model.streamLog
        // 101 start and stop pairs make 202 entries against an unreachable URL. The queue keeps
        // 200 of them, with the newest at the end.
        repeat(101) { log.start(); log.stop("test") }
        Phone.run(500)
        fun queue() = JSONArray(app.getSharedPreferences("n5log", 0).getString("queue", "[]"))
        assertEquals(200, queue().length())
        assertTrue(queue().getJSONObject(199).getJSONObject("body").getString("data").startsWith("Event: stream_stop"))
        val refusing = answering(401)
        s.updateN5LogUrl("${refusing.url}/api/logs")
        log.start()  // queued for the new URL; the old entries keep theirs
        assertEquals("${refusing.url}/api/logs", queue().getJSONObject(199).getString("url"))
        val q = queue()
        // Only the last entry, the one queued for the refusing server, is left.
        while (q.length() > 1) q.remove(0)
        app.getSharedPreferences("n5log", 0).edit().putString("queue", q.toString()).commit()
        // After 30 s the queue is sent. The 401 drops the entry after one request instead of
        // keeping it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Fixture.await("the refused entry dropped") { queue().length() == 0 }
        assertEquals(1, refusing.hits.get())
    }
}
