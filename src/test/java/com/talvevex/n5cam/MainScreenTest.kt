/*
 * Checks the main screen through compose: launch, the camera permission request, zoom, focus and
 * the AE/AF lock, exposure, a settings link, language switching and dimming. Each test launches
 * MainActivity through Fixture.launch, so Fixture.close can close it after the test and let its
 * recomposers stop. The compose rule comes from Fixture.composeRule, so compose can get idle even
 * after an earlier test's app.
 */
package com.talvevex.n5cam

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 2, 3, 9, 12 and 13 on the main screen. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val compose = Fixture.composeRule()

    @After fun close() = Fixture.close()

    /**
     * The launcher intent resumes the app once. The store's originals folder exists before the
     * preview is running.
     */
    @Test fun startShowsTheCameraScreen() {
        val app = Fixture.app()
        Fixture.launch<MainActivity>(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java))
        compose.onNodeWithText("Go Live").assertIsDisplayed()
        assertEquals(1, app.resumed)
        assertTrue(RecordingStore.get(app).dir.isDirectory)
        Fixture.await("the preview") { app.model.camera.running }
    }

    /**
     * With CAMERA denied, the screen explains and requests it. The grant is then fed back as if
     * the user answered, using 0, which is PackageManager.PERMISSION_GRANTED, and the preview
     * starts.
     */
    @Test fun withoutCameraPermissionItAsksAndStartsOnceGranted() {
        val app = Fixture.app()
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val scenario = Fixture.launch<MainActivity>()
        compose.onNodeWithText("N5Cam needs camera access", substring = true).assertIsDisplayed()
        scenario.onActivity { a ->
            val req = shadowOf(a).lastRequestedPermission
            assertEquals(Manifest.permission.CAMERA, req.requestedPermissions[0])
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(0))
        }
        Fixture.await("the preview") { app.model.camera.running }
        compose.onNodeWithText("Go Live").assertIsDisplayed()
    }

    @Test fun cameraControls() {
        val app = Fixture.app()
        Fixture.launch<MainActivity>()
        val cam = app.model.camera
        Fixture.await("the preview") { cam.running }
        for (chip in listOf("0.6", "1×", "2", "5")) compose.onNodeWithText(chip).assertIsDisplayed()
        // Tapping the 2 chip sets zoom to 2, and the label then reads 2×.
        compose.onNodeWithText("2").performClick()
        Fixture.await("zoom 2") { cam.zoom == 2f }
        compose.onNodeWithText("2×").assertIsDisplayed()
        compose.onRoot().performTouchInput {
            // The fingers spread from 100 px apart to 400 px apart, which raises the zoom past 2
            // without going above 10.
            pinch(Offset(centerX - 50, centerY), Offset(centerX - 200, centerY), Offset(centerX + 50, centerY), Offset(centerX + 200, centerY))
        }
        Fixture.await("a pinch zoom") { cam.zoom > 2f && cam.zoom <= 10f }
        // A tap focuses; a second tap on the same spot locks AE/AF; the lock button releases it.
        compose.onRoot().performTouchInput { click(center) }
        compose.onRoot().performTouchInput { click(center) }
        Fixture.await("the lock") { cam.aeafLocked }
        compose.onNodeWithText("🔒").performClick()
        Fixture.await("the release") { !cam.aeafLocked }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))  // past the lock's 800 ms
        Phone.run(100)
        // Besides aeafLocked, the private aeLock flag is read by reflection to check that it is
        // off too.
        assertFalse(CameraController::class.java.getDeclaredField("aeLock").apply { isAccessible = true }.getBoolean(cam))
        // The AF chip holds focus, and the screen then shows HOLD.
        compose.onNodeWithText("AF").performClick()
        Fixture.await("HOLD") { cam.focusHeld }
        compose.onNodeWithText("HOLD").assertIsDisplayed()
        // A requested 0.5 EV is expected to settle at 2/3 EV.
        cam.applyExposureBias(0.5f)
        Fixture.await("the EV step") { cam.exposureBias == 2 / 3f }
        compose.onNodeWithText("1280×720@60 AF", substring = true).assertIsDisplayed()
        compose.onNodeWithText("s90 d90", substring = true).assertIsDisplayed()
    }

    @Test fun aLinkAppliesItsSettingAndSaysSo() {
        val app = Fixture.app()
        // A VIEW intent carrying an n5cam config link applies its server setting on launch and
        // shows a dialog that names the setting. OK dismisses the dialog.
        Fixture.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("n5cam://config?server=http://127.0.0.1:9")).setClass(app, MainActivity::class.java))
        compose.onNodeWithText("Applied: server").assertIsDisplayed()
        assertEquals("http://127.0.0.1:9", app.model.settings.server)
        compose.onNodeWithText("OK").performClick()
        compose.onAllNodesWithText("Applied: server").assertCountEquals(0)
    }

    @Test fun languageSwitchesAtOnce() {
        val app = Fixture.app()
        Fixture.launch<MainActivity>()
        compose.onNodeWithText("Go Live").assertIsDisplayed()
        // The label changes to Russian without relaunching. The test ends back on English.
        app.model.settings.updateLanguage("ru")
        compose.onNodeWithText("В эфир").assertIsDisplayed()
        app.model.settings.updateLanguage("en")
    }

    @Test fun dimDarkensUntilATap() {
        val app = Fixture.app()
        val scenario = Fixture.launch<MainActivity>()
        // The moon button sets the window brightness to 0.01. A tap anywhere clears dimmed, and a
        // negative brightness hands brightness back to the system default.
        compose.onNodeWithText("☾").performClick()
        compose.waitForIdle()
        scenario.onActivity { assertEquals(0.01f, it.window.attributes.screenBrightness) }
        compose.onRoot().performTouchInput { click(center) }
        compose.waitForIdle()
        assertTrue(!app.model.dimmed)
        scenario.onActivity { assertTrue(it.window.attributes.screenBrightness < 0) }
    }
}
