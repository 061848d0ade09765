/*
 * Exercises rules of the app that need no server, on a Robolectric phone: translation lookup,
 * settings codes, the recording store's list and delete rules, which recordings the uploader
 * enqueues, tap focus and the AE/AF lock, capture size choice and the H.264 encoder factory's
 * choice. Each test starts from Fixture.app, which clears the AppSettings and RecordingStore
 * singletons and WorkManager's instances, so no state carries over from an earlier test. Passing
 * phone = false skips Phone.setUp where a test needs no camera. Tests that switch language end on
 * English, the language the other tests' text assertions expect.
 */
package com.talvevex.n5cam

import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.compose.ui.geometry.Offset
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.webrtc.EglBase
import org.webrtc.N5H264EncoderFactory
import org.webrtc.VideoCodecInfo

/** Rules of the app's parts on the Robolectric phone. */
@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    /**
     * tr fills {0} with its argument even before any language is set, and a key with no
     * translation comes back as itself. L10n.apply with an unknown code falls back to the English
     * text while the settings still say "ru", so the two paths are checked separately.
     */
    @Test fun translationsTemplatesAndFallback() {
        val app = Fixture.app(phone = false)
        val s = AppSettings.get(app)
        assertEquals("Applied: x", tr("Applied: {0}", "x"))
        s.updateLanguage("ru")
        assertEquals("Настройки", tr("Settings"))
        assertEquals("Применено: x", tr("Applied: {0}", "x"))
        assertEquals("Применено: bitrate", "Applied: bitrate".tr())  // filled text finds its template
        assertEquals("no such key", tr("no such key"))
        s.updateLanguage("xx")  // unknown codes are ignored
        assertEquals("ru", s.language)
        L10n.apply("xx")
        assertEquals("Settings", tr("Settings"))
        s.updateLanguage("en")
    }

    @Test fun settingsCodesParseAndApply() {
        val s = AppSettings.get(Fixture.app(phone = false))
        // The link is read after its surrounding spaces are trimmed, and its key comes back
        // lower-cased: BITRATE=8 parses as bitrate to "8".
        assertEquals(mapOf("bitrate" to "8"), SettingsQR.parse(" n5cam://config?BITRATE=8 "))
        // With the hidden scheme every text takes the query branch, so JSON and plain text give nothing.
        assertNull(SettingsQR.parse("""{"keep": 30}"""))
        assertNull(SettingsQR.parse("hello"))
        assertNull(SettingsQR.parse("{not json"))
        // Nine known keys and one unknown key. "other" shows up neither among the applied names
        // nor among the errors, so an unknown key is skipped silently.
        val ok = mapOf("bitrate" to "8", "keep" to "30", "lang" to "ES", "record" to "off", "codec" to "hevc",
            "upload" to "wifi", "quality" to "1080p30", "pass" to "c1:x", "server" to "n5.example", "other" to "1")
        // The applied names are the settings' own names, not the link's keys: lang becomes
        // language, pass becomes password and record becomes recording. They are expected in
        // alphabetical order.
        assertEquals(SettingsQR.Result(listOf("bitrate", "codec", "keep", "language", "password", "quality", "recording", "server", "upload"), emptyList()),
            SettingsQR.apply(ok, s))
        assertEquals(listOf(8, 30, "es", RecordMode.OFF, RecordCodec.HEVC, UploadMode.WIFI_ONLY, StreamQuality.P1080_30, "c1:x", "https://n5.example"),
            listOf(s.bitrateMbps, s.keepDays, s.language, s.recordMode, s.recordCodec, s.uploadMode, s.quality, s.password, s.baseUrl))
        // Each value here is out of range or unknown, including an empty upload mode. Each one
        // comes back in the errors as key=value, sorted by key.
        val bad = mapOf("bitrate" to "4", "keep" to "5", "lang" to "xx", "codec" to "av1", "record" to "8k", "upload" to "", "quality" to "4k")
        assertEquals(listOf("bitrate=4", "codec=av1", "keep=5", "lang=xx", "quality=4k", "record=8k", "upload="), SettingsQR.apply(bad, s).errors)
        // A rejected value leaves the earlier setting in place: bitrate stays 8 after bitrate=4
        // fails.
        assertEquals(8, s.bitrateMbps)
        s.updateLanguage("en")
    }

    /**
     * Three recordings are added with files on disk: one uploaded ten days ago, one uploaded now,
     * and one recorded but not uploaded. add puts each new one first, so the list reads local,
     * new, old.
     */
    @Test fun theStoreKeepsItsListAndItsDeleteRules() {
        val app = Fixture.app(phone = false)
        var store = RecordingStore.get(app)
        val day = 86_400_000L
        val old = Recording("old", System.currentTimeMillis() - 10 * day, "ts", status = Recording.Status.UPLOADED)
        val new = Recording("new", System.currentTimeMillis(), "ts", status = Recording.Status.UPLOADED)
        val local = Recording("local", 1, "mp4", status = Recording.Status.RECORDED)
        for (r in listOf(old, new, local)) { store.file(r).writeText("x"); store.add(r) }
        // setProgress is kept in memory only, so the list reloaded after the restart has no
        // progress for local.
        store.setProgress("local", 0.5)
        // Clearing the singleton makes the next RecordingStore.get build a new store, which reads
        // index.json again.
        Fixture.app(phone = false)  // a restart
        store = RecordingStore.get(app)
        assertEquals(listOf("local", "new", "old"), store.items.map { it.id })
        assertNull(store.get("local")!!.progress)
        // cleanup(7) sets the cutoff 7 days back. old, created 10 days back, falls at or before
        // the cutoff, so it loses its file but stays listed with localDeleted. new falls after the
        // cutoff and is kept.
        store.cleanup(7)
        assertTrue(store.get("old")!!.localDeleted && !store.file(old).exists())
        assertFalse(store.get("new")!!.localDeleted)
        // With 0 days the cutoff is the current time, so every uploaded recording created up to
        // now loses its file, here new.
        store.cleanup(0)
        assertTrue(store.get("new")!!.localDeleted)
        // local is RECORDED, not UPLOADED, so delete drops it from the list entirely.
        store.delete("local")
        assertEquals(listOf("new", "old"), store.items.map { it.id })
        // A corrupt index makes load fail, and the rebuilt store starts with an empty list instead
        // of throwing.
        store.dir.resolve("index.json").writeText("[{broken")
        Fixture.app(phone = false)
        assertEquals(emptyList<Recording>(), RecordingStore.get(app).items)
    }

    /**
     * Six recordings cover the statuses the uploader may meet. queued() looks up the WorkManager
     * unique work named up-<id> for each one.
     */
    @Test fun kickEnqueuesWhatWaits() {
        val app = Fixture.app()
        val store = RecordingStore.get(app)
        val s = AppSettings.get(app)
        s.updateServer("http://127.0.0.1:9"); s.updatePassword("p")
        val rs = listOf(
            Recording("recorded", 1, "ts", status = Recording.Status.RECORDED),
            Recording("failed", 2, "ts", status = Recording.Status.FAILED, error = "no network"),
            Recording("wrongpass", 3, "ts", status = Recording.Status.FAILED, error = "wrong password"),
            Recording("gone", 4, "ts", status = Recording.Status.RECORDED, localDeleted = true),
            Recording("uploaded", 5, "ts", status = Recording.Status.UPLOADED),
            Recording("recording", 6, "ts"),
        )
        rs.forEach(store::add)
        val wm = WorkManager.getInstance(app)
        fun queued() = rs.map { it.id }.filter { wm.getWorkInfosForUniqueWork("up-$it").get().isNotEmpty() }
        s.updateUploadMode(UploadMode.MANUAL)
        // In MANUAL mode kick enqueues nothing. Phone.run gives it time before the check, so the
        // empty list is not just the result of checking too early.
        Uploader.kick(app)
        Phone.run(300)
        assertEquals(emptyList<String>(), queued())
        s.updateUploadMode(UploadMode.WIFI_ONLY)
        Uploader.kick(app)
        // Waits until kick has enqueued something, then runs the looper further so every enqueue
        // is done before the list is compared.
        Fixture.await("the enqueued uploads") { queued().isNotEmpty() }
        Phone.run(300)
        // Only the RECORDED one and the one that FAILED with "no network" are enqueued. These are
        // all left alone: the failure with "wrong password", the recording whose local file is
        // deleted, the uploaded one, and the one left at Recording's default status.
        assertEquals(listOf("recorded", "failed"), queued())
    }

    /**
     * onTap returns true only for the tap that locks AE/AF. The third tap is 40 px across and 20
     * px down from the second, both under 72 px, so it counts as the same spot.
     */
    @Test fun aTapFocusesTheSecondOnTheSameSpotLocksAndTheNextReleases() {
        val app = Fixture.app()
        val cam = app.model.camera
        cam.configure(StreamQuality.P1080_60)
        cam.start()
        Fixture.await("the camera") { cam.running }
        assertFalse(cam.onTap(0.5f, 0.5f, 1600f, 900f, Offset(800f, 450f)))
        assertFalse(cam.onTap(0.1f, 0.1f, 1600f, 900f, Offset(160f, 90f)))    // elsewhere: focus again
        assertTrue(cam.onTap(0.1f, 0.1f, 1600f, 900f, Offset(200f, 110f)))    // within 8% of 900
        Fixture.await("the lock") { cam.aeafLocked }
        // A tap on the locked spot returns false and releases the lock. The camera reports the
        // release later, hence the await.
        assertFalse(cam.onTap(0.1f, 0.1f, 1600f, 900f, Offset(200f, 110f)))
        Fixture.await("the release") { !cam.aeafLocked }
    }

    @Test fun captureSizeAndFrameRateChoice() {
        val app = Fixture.app()
        val cam = app.model.camera
        for ((q, info) in listOf(StreamQuality.P1080_60 to "1920×1080@60 AF", StreamQuality.P720_120 to "1280×720@60 AF",
                StreamQuality.P1080_30 to "1920×1080@60 AF")) {
            // configure takes effect asynchronously, so each quality waits until captureInfo shows
            // the expected text.
            cam.configure(q)
            Fixture.await(info) { cam.captureInfo == info }
        }
        assertEquals(android.util.Size(1920, 1080), cam.recorderSize(RecordMode.HD1080P60))
        assertEquals(android.util.Size(1920, 1080), cam.recorderSize(RecordMode.UHD4K30))  // the largest 16:9 that fits
    }

    /**
     * Builds a fake AVC encoder for the shadow codec list. It is either software-only or
     * hardware-accelerated, has a single profile (High or Baseline) at level 3.1, and takes
     * surface input as its only colour format.
     */
    private fun encoder(name: String, software: Boolean, high: Boolean) = MediaCodecInfoBuilder.newBuilder()
        .setName(name).setIsEncoder(true).setIsSoftwareOnly(software).setIsHardwareAccelerated(!software)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)).setIsEncoder(true)
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = if (high) MediaCodecInfo.CodecProfileLevel.AVCProfileHigh else MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                level = MediaCodecInfo.CodecProfileLevel.AVCLevel31 }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()).build()

    /**
     * With an empty codec list the factory finds no encoder and offers no H.264 codecs.
     */
    @Test fun encoderChoice() {
        Fixture.app(phone = false)
        val egl = EglBase.create().eglBaseContext
        assertNull(N5H264EncoderFactory(egl).encoderName())
        assertEquals(0, N5H264EncoderFactory(egl).supportedCodecs.size)
        ShadowMediaCodecList.reset()  // the codec list is read once; a new phone each time
        ShadowMediaCodecList.addCodec(encoder("c2.android.avc.encoder", software = true, high = false))
        val soft = N5H264EncoderFactory(egl)
        assertEquals("c2.android.avc.encoder", soft.encoderName())
        assertTrue(soft.isSoftware)
        // The software Baseline encoder yields exactly one codec entry, whose profile-level-id the
        // test pins.
        assertEquals(listOf("42e01f"), soft.supportedCodecs.map { it.params["profile-level-id"] })
        // A request for a profile-level-id that the software encoder does not offer gets null, and
        // so does a codec other than H264.
        assertNull(soft.createEncoder(VideoCodecInfo("H264", soft.supportedCodecs[0].params.toMutableMap().apply { put("profile-level-id", "640c1f") }, emptyList())))
        assertNull(soft.createEncoder(VideoCodecInfo("VP8", emptyMap(), emptyList())))
        ShadowMediaCodecList.reset()
        ShadowMediaCodecList.addCodec(encoder("c2.android.avc.encoder", software = true, high = false))
        // With both registered, the hardware encoder is chosen over the software one. The offered
        // ids list the hardware High profile's id first, then the Baseline one.
        ShadowMediaCodecList.addCodec(encoder("c2.vendor.avc.encoder", software = false, high = true))
        val hard = N5H264EncoderFactory(egl)
        assertEquals("c2.vendor.avc.encoder", hard.encoderName())
        assertFalse(hard.isSoftware)
        assertEquals(listOf("640c1f", "42e01f"), hard.supportedCodecs.map { it.params["profile-level-id"] })
    }
}
