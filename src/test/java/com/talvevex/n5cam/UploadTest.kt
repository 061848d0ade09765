/*
 * Runs Uploader end to end against a StubServer, with no Compose rule. Each test seeds
 * RecordingStore with a recording and a file of random bytes, points the app at the server through
 * Fixture.configure, kicks the uploader, and waits on the store for a status, error or chunk list.
 * The server's request log, with lines like "POST /up/<id>/<n> 200", and the file it assembled are
 * then compared with what the phone holds. server.close() runs after every test, and some tests
 * close it early on purpose.
 */
package com.talvevex.n5cam

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.random.Random

/** Job 6: originals go up in 32 MB chunks through WorkManager, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val server = StubServer()

    @After fun stop() = server.close()

    /**
     * The store gets the recording with its real size, but the value returned keeps the default
     * size. Callers use it only for its id and file, and read fresh state through status().
     */
    private fun recording(app: N5CamApp, bytes: Int): Recording {
        val store = RecordingStore.get(app)
        val r = Recording(RecordingStore.newRid(), System.currentTimeMillis(), "ts", status = Recording.Status.RECORDED)
        store.file(r).writeBytes(Random.nextBytes(bytes))
        store.add(r.copy(size = bytes.toLong()))
        return r
    }

    /**
     * Reads the stored entry each call; the !! throws if the recording was removed.
     */
    private fun status(app: N5CamApp, r: Recording) = RecordingStore.get(app).get(r.id)!!

    @Test fun anOriginalGoesUpInChunksAndIsAssembled() {
        val app = Fixture.app()
        Fixture.configure(app, server)
        // One chunk plus 1000 bytes splits into exactly two chunks, 0 and a 1000-byte tail, and
        // both are looked for below.
        val r = recording(app, Uploader.CHUNK.toInt() + 1000)
        Uploader.kick(app)
        // The 60 s limit leaves room for a full 32 MB chunk to cross the local server.
        Fixture.await("UPLOADED, no progress bar", 60_000) { status(app, r).let { it.status == Recording.Status.UPLOADED && it.progress == null } }
        val id = r.id
        assertTrue(server.requests, "POST /up/$id/0 200" in server.requests && "POST /up/$id/1 200" in server.requests)
        // The server writes the joined upload as <id>.ts in its dir, and equal bytes show the
        // chunks were joined in order.
        assertArrayEquals(RecordingStore.get(app).file(r).readBytes(), server.dir.resolve("$id.ts").readBytes())
    }

    @Test fun aWrongPasswordFailsUntilUploadNow() {
        val app = Fixture.app()
        Fixture.configure(app, server, password = "ch7:old")
        val r = recording(app, 1000)
        Uploader.kick(app)
        Fixture.await("FAILED") { status(app, r).status == Recording.Status.FAILED }
        assertEquals("wrong password", status(app, r).error)
        AppSettings.get(app).updatePassword(server.password)
        Uploader.kick(app)
        // Half a second after kick alone, the status is still FAILED: a corrected password does
        // not retry a failed recording, only uploadNow does.
        Phone.run(500)
        assertEquals(Recording.Status.FAILED, status(app, r).status)
        Uploader.uploadNow(app, r.id)
        Fixture.await("UPLOADED") { status(app, r).status == Recording.Status.UPLOADED }
    }

    @Test fun aChunkTheServerLostIsSentAgain() {
        val app = Fixture.app()
        Fixture.configure(app, server)
        val r = recording(app, 1000)
        // The phone believes chunk 0 is on the server; the server has none, so done answers 409.
        RecordingStore.get(app).update(r.id) { it.copy(chunkCount = 1, uploadedChunks = listOf(0)) }
        Uploader.kick(app)
        Fixture.await("the 409") { "POST /up/${r.id}/done 409" in server.requests }
        Fixture.await("the retry") { status(app, r).error == "server is missing chunks — re-uploading" }
        // After the 409 the sent list is emptied, so every chunk goes again.
        assertEquals(emptyList<Int>(), status(app, r).uploadedChunks)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))  // the backoff
        Fixture.await("UPLOADED", 30_000) { status(app, r).status == Recording.Status.UPLOADED }
        assertTrue("POST /up/${r.id}/0 200" in server.requests)
    }

    @Test fun noServerMeansRetryLater() {
        val app = Fixture.app()
        Fixture.configure(app, server)
        server.close()
        val r = recording(app, 1000)
        Uploader.kick(app)
        Fixture.await("no network") { status(app, r).error == "no network" }
        // A dead server leaves the recording UPLOADING with the error "no network", not FAILED.
        assertEquals(Recording.Status.UPLOADING, status(app, r).status)
    }

    @Test fun pausedWhileLiveAndResumedAfter() {
        val app = Fixture.app()
        Fixture.configure(app, server)
        // The uploader is paused before the recording exists, so both kick and uploadNow meet the
        // paused state and only record a note.
        Uploader.pause(app)
        val r = recording(app, 1000)
        Uploader.kick(app)
        Uploader.uploadNow(app, r.id)
        Phone.run(500)
        assertEquals("will upload after the stream", status(app, r).error)
        assertEquals(Recording.Status.RECORDED, status(app, r).status)
        Uploader.resume(app)
        Fixture.await("UPLOADED") { status(app, r).status == Recording.Status.UPLOADED }
    }
}
