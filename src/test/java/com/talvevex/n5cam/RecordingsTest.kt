/*
 * Seeds the shared RecordingStore with two recordings and launches the recordings screen. It then
 * checks the rendered row texts, clicks Upload and the Delete buttons, and verifies each effect
 * directly on the store's items and files. The test and the activity read the same store, so no UI
 * round trip is needed to confirm a delete.
 */
package com.talvevex.n5cam

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: the list of originals, Upload now and Delete. */
@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    @get:Rule val compose = Fixture.composeRule()

    @After fun close() = Fixture.close()

    @Test fun listsUploadsAndDeletes() {
        val app = Fixture.app()
        val store = RecordingStore.get(app)
        // The timestamps differ by 100 000 ms, so r2 is the newer one and is listed first. The 1
        // 500 000 bytes render as 1.5 MB, and r2's 2 000 bytes as 2.0 KB.
        val kept = Recording("r1", 1_700_000_000_000, "ts", size = 1_500_000, status = Recording.Status.UPLOADED)
        val local = Recording("r2", 1_700_000_100_000, "ts", size = 2_000, status = Recording.Status.FAILED, error = "wrong password")
        // Each file is filled to its recording's size, so the deletes below have a real file to
        // remove.
        for (r in listOf(kept, local)) { store.file(r).writeBytes(ByteArray(r.size.toInt())); store.add(r) }
        Fixture.launch<RecordingsActivity>()
        compose.onNodeWithText("on server ✓ · 1.5 MB").assertExists()
        compose.onNodeWithText("failed · 2.0 KB").assertExists()
        compose.onNodeWithText("wrong password").assertExists()
        // Only the failed recording offers Upload; the uploaded one shows none.
        compose.onAllNodesWithText("Upload").assertCountEquals(1)

        // Upload now without settings says what is missing.
        compose.onNodeWithText("Upload").performClick()
        compose.onNodeWithText("set server and password in Settings").assertExists()

        // Delete asks first; a recording not on the server goes whole. The newest is listed first.
        compose.onAllNodesWithText("Delete")[0].performClick()
        compose.onNodeWithText("It is not on the server yet. This can't be undone.").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(2, store.items.size)
        compose.onAllNodesWithText("Delete")[0].performClick()
        // With the dialog open, index 2 is the Delete that follows the two row buttons, which
        // confirms the deletion.
        compose.onAllNodesWithText("Delete")[2].performClick()
        assertEquals(listOf("r1"), store.items.map { it.id })
        assertFalse(store.file(local).exists())

        // An uploaded one keeps its entry, "on server" without the tick.
        compose.onAllNodesWithText("Delete")[0].performClick()
        compose.onNodeWithText("It is already on the server; only the copy on this phone is deleted.").assertExists()
        // With one row left, index 1 is the Delete after that row's button.
        compose.onAllNodesWithText("Delete")[1].performClick()
        compose.onNodeWithText("on server · 1.5 MB").assertExists()
        assertTrue(store.get("r1")!!.localDeleted && !store.file(kept).exists())
    }
}
