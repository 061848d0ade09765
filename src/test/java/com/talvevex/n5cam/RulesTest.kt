/*
 * Plain JUnit with no Android runner. Each test calls the function directly and compares it with
 * literal values, so a changed threshold, unit step, JSON key or fmtp rewrite fails on one line.
 */
package com.talvevex.n5cam

import com.talvevex.n5cam.NetQuality.Level
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The pure rules the jobs rest on: grading, sizes, the recordings' JSON and the SDP answer. */
class RulesTest {
    @Test fun gradeLevelsAndMissingValues() {
        // These cases bound the grades. A first value of 150 is GOOD, 151 is FAIR and 401 is BAD;
        // a second value of 1.9 is GOOD, 2.0 is FAIR and 5.1 is BAD. Under netLimited, a third
        // value of 80 gives FAIR, 49 gives BAD, and null gives FAIR. When both first values are
        // null, the result is UNKNOWN even with a low third value.
        assertEquals(Level.UNKNOWN, NetQuality.grade(null, null, 10, netLimited = true))
        assertEquals(Level.GOOD, NetQuality.grade(150, null, null))
        assertEquals(Level.GOOD, NetQuality.grade(null, 1.9, 100))
        assertEquals(Level.FAIR, NetQuality.grade(151, 0.0, 100))
        assertEquals(Level.FAIR, NetQuality.grade(null, 2.0, null))
        assertEquals(Level.FAIR, NetQuality.grade(50, 0.0, 80, netLimited = true))
        assertEquals(Level.BAD, NetQuality.grade(401, null, null))
        assertEquals(Level.BAD, NetQuality.grade(null, 5.1, null))
        assertEquals(Level.BAD, NetQuality.grade(50, 0.0, 49, netLimited = true))
        assertEquals(Level.FAIR, NetQuality.grade(50, 0.0, null, netLimited = true))
    }

    @Test fun bytesInDecimalSteps() {
        assertEquals("999 B", formatBytes(999))
        assertEquals("1.5 KB", formatBytes(1500))
        // Steps are by 1000, so 33 555 432 bytes rounds to 33.6 MB. TB is the largest unit, so
        // bigger counts only grow the number.
        assertEquals("33.6 MB", formatBytes(33_555_432))
        assertEquals("2000.0 TB", formatBytes(2_000_000_000_000_000))
    }

    @Test fun recordingJsonRoundTripAndDefaults() {
        // Every field is given a non-default value, so the trip through a JSON string proves each
        // one is written and read back.
        val full = Recording("r1", 5, "mp4", 1.5, 10, Recording.Status.UPLOADED, 2, listOf(0, 1), 7, true, "no network")
        assertEquals(full, Recording.fromJson(JSONObject(full.toJson().toString())))
        val bare = Recording("r2", 6, "ts")
        val json = bare.toJson()
        assertEquals(false, json.has("uploadedAt") || json.has("error"))
        assertEquals(bare, Recording.fromJson(json))
        // Progress lives in memory only.
        assertNull(Recording.fromJson(bare.copy(progress = 0.5).toJson()).progress)
        // The missing fields come back as time 0 and type mp4. The stored SENDING status reads
        // back as RECORDED.
        val old = Recording.fromJson(JSONObject("""{"id": "r3", "status": "SENDING"}"""))
        assertEquals(Recording("r3", 0, "mp4", status = Recording.Status.RECORDED), old)
        try { Recording.fromJson(JSONObject("{}")); throw AssertionError("no id must throw") } catch (_: JSONException) {}
    }

    @Test fun answerMungingTouchesOnlyH264() {
        val sdp = listOf(
            "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98",
            "a=rtpmap:96 H264/90000", "a=fmtp:96 packetization-mode=1;profile-level-id=42e01f",
            "a=rtpmap:97 rtx/90000", "a=fmtp:97 apt=96",
            "a=rtpmap:98 H264/90000", "a=fmtp:98 profile-level-id=640c1f;x-google-max-bitrate=1",
        ).joinToString("\r\n")
        val lines = Publisher.mungeAnswer(sdp, 4000).split("\r\n")
        // Only payload 96 changes. Its profile-level-id ends in 2a instead of 1f, and start, min
        // and max bitrates are appended: 3200 and 1200 are 80% and 30% of the 4000 limit. The rtx
        // payload 97 and the second H264 payload 98, with its other profile, come back untouched.
        assertEquals("a=fmtp:96 packetization-mode=1;profile-level-id=42e02a;x-google-start-bitrate=3200;x-google-min-bitrate=1200;x-google-max-bitrate=4000", lines[2])
        assertEquals("a=fmtp:97 apt=96", lines[4])
        assertEquals("a=fmtp:98 profile-level-id=640c1f;x-google-max-bitrate=1", lines[6])
    }
}
