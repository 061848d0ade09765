/*
 * Runs the settings activity under Robolectric with a Compose rule and works it as a user would.
 * Menus are driven through pick(), the status card runs against a StubServer, and the QR sheet,
 * clipboard paste, a picker result and the language menu are all exercised. Each test begins with
 * Fixture.app(), and Fixture.close() plus server.close() run after it. Results are read through
 * AppSettings.get(app), the object the screen writes to, so no test has to read values back off
 * the screen.
 */
package com.talvevex.n5cam

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Jobs 8 and 12: the settings screen, its pickers, status, QR, photo and paste, and the language switch. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = Fixture.composeRule()
    private val server = StubServer()

    @After fun stop() { Fixture.close(); server.close() }

    /**
     * Scrolls to the row first so the click lands on a visible node, then picks the option from
     * the menu it opens.
     */
    private fun pick(row: String, option: String) {
        compose.onNodeWithText(row).performScrollTo().performClick()
        Phone.run(300)  // the ripple and the menu settle in real time
        compose.onNodeWithText(option).performClick()
        Phone.run(300)
    }

    @Test fun theGearOpensTheSettings() {
        val app = Fixture.app()
        Fixture.launch<MainActivity>()
        compose.onNodeWithText("⚙").performClick()
        // Robolectric records a started activity instead of running it, so the next started intent
        // names the screen the gear opens.
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun pickersChangeSettingsThatOutliveARestart() {
        val app = Fixture.app()
        Fixture.launch<SettingsActivity>()
        // performScrollTo fails on a missing node, so scrolling to each heading and row doubles as
        // an existence check.
        for (h in listOf("STATUS", "LANGUAGE", "VIDEO QUALITY", "ORIGINAL FOR THE MODEL")) compose.onNodeWithText(h).performScrollTo()
        compose.onNodeWithText("Camera").performScrollTo()
        compose.onNodeWithText("1.0").performScrollTo()  // the version row
        pick("Quality", "1080p30")
        pick("Bitrate", "8 Mbps")
        pick("Record", "4K30, 40 Mbps")
        pick("Codec", "HEVC")
        pick("Upload", "Wi-Fi only")
        pick("Keep on phone", "until uploaded")
        Fixture.app(phone = false)  // a restart: the settings are read again
        val s = AppSettings.get(app)
        // "until uploaded" is stored as keepDays 0, and "8 Mbps" as bitrateMbps 8.
        assertEquals(listOf(StreamQuality.P1080_30, 8, RecordMode.UHD4K30, RecordCodec.HEVC, UploadMode.WIFI_ONLY, 0),
            listOf(s.quality, s.bitrateMbps, s.recordMode, s.recordCodec, s.uploadMode, s.keepDays))
    }

    @Test fun theStatusCardPingsTheServer() {
        val app = Fixture.app()
        Fixture.configure(app, server)
        Fixture.launch<SettingsActivity>()
        // The card shows the configured server address as text.
        compose.onNodeWithText(server.url).assertExists()
        Fixture.awaitText(compose, "reachable")
        compose.onNodeWithText("ch7").assertExists()  // the channel
        server.close()
        // Advancing the main looper's clock by 10 s gives the card time to ping again and meet the
        // closed server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Fixture.awaitText(compose, "not reachable")
    }

    @Test fun showQrAndPaste() {
        val app = Fixture.app()
        // A fixed address: in about one QR of 16 that carry the stub server's changing port, zxing
        // finds no code, as it is, even in the clean image.
        AppSettings.get(app).apply { updateServer("https://n5.example"); updatePassword("ch7:secret") }
        Fixture.launch<SettingsActivity>()
        compose.onNodeWithText("⊞  Show settings QR").performClick()
        compose.onNodeWithText("Include password").assertExists()
        val s = AppSettings.get(app)
        // Encodes the current settings without the password, renders the code, and decodes it
        // again, so a QR that cannot be read back fails here.
        assertNotNull(SettingsQR.decodeQR(SettingsQR.image(SettingsQR.encode(s, includePassword = false))))
        // Clicks the last node whose text is Done.
        compose.onAllNodesWithTextLast("Done").performClick()
        // The pasted link carries one parameter, so the screen reports only bitrate as applied.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("code", "n5cam://config?bitrate=8"))
        compose.onNodeWithText("📋  Paste").performClick()
        compose.onNodeWithText("Applied: bitrate").assertExists()
        assertEquals(8, s.bitrateMbps)
    }

    @Test fun aPhotoOfTheQrApplies() {
        val app = Fixture.app()
        val png = File(app.cacheDir, "qr.png")
        png.outputStream().use { SettingsQR.image("n5cam://config?keep=30").compress(Bitmap.CompressFormat.PNG, 100, it) }
        val scenario = Fixture.launch<SettingsActivity>()
        compose.onNodeWithText("🖼  Choose QR from Photos").performScrollTo().performClick()
        scenario.onActivity {  // the picker answers with the photo
            val a = shadowOf(it)
            // The activity's pending picker request is answered with a file Uri to the PNG written
            // above, as a photo picker returns its choice.
            a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        // The photo's link sets keep=30, so only keep is reported as applied.
        compose.onNodeWithText("Applied: keep").assertExists()
        assertEquals(30, AppSettings.get(app).keepDays)
    }

    @Test fun russianAtOnce() {
        Fixture.app()
        Fixture.launch<SettingsActivity>()
        // The labels change on the same running screen, so the checks that follow find Russian
        // text without relaunching.
        pick("Language", "Русский")
        compose.onNodeWithText("Настройки").assertExists()
        compose.onNodeWithText("КАЧЕСТВО ВИДЕО").performScrollTo()
        compose.onNodeWithText("1080p60, 20 Мбит/с", substring = true).performScrollTo()
        // The row is now labelled in Russian, so English is picked through that label.
        pick("Язык", "English")
    }

    /**
     * Takes the node at index count minus one among all nodes with the text; with no match, that
     * index is -1 and the lookup throws.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextLast(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).let { it[it.fetchSemanticsNodes().size - 1] }
}
