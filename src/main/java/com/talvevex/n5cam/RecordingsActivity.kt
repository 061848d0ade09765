/*
 * Lists the recordings held in the app model's store as cards that offer Upload and Delete, inside
 * an activity with a dark theme. RecordingsActivity hosts RecordingsScreen, which reads the
 * store's items and hands each one to RecordingCard, together with one shared date formatter and
 * two actions. Deleting takes two steps: the card's delete action is given the deleteTarget state,
 * and while that state holds a recording a confirmation dialog is shown that performs the delete.
 * statusText and statusColor turn a recording's status into the label and dot colour on its card.
 */
package com.talvevex.n5cam

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

@Composable
internal fun RecordingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val store = context.model.store
    // The value is thrown away; this line only reads version so that the composition observes it
    // and the list is rebuilt when the store changes.
    store.version // следим за списком
    val recordings = store.items
    // Holds the recording waiting for confirmation; while it is non-null the dialog below is
    // shown, and setting it back to null closes the dialog.
    val deleteTarget: MutableState<Recording?> = remember { mutableStateOf(null) }
    val locale = L10n.locale
    // Keyed on locale so the month names follow a language switch; otherwise one formatter is
    // reused across recompositions. A created time in epoch milliseconds prints like "5 Mar, 14:07".
    val fmt = remember(locale) { SimpleDateFormat("d MMM, HH:mm", locale) }

    Column(
        Modifier.fillMaxSize().background(Color(0xFF111111))
            .statusBarsPadding().navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Takes the same place on the left as the Back button takes on the right, so the
            // weighted title sits roughly centred.
            Spacer(Modifier.size(64.dp))
            Text(
                "Recordings".tr(),
                modifier = Modifier.weight(1f), color = Color.White,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            TextButton(onClick = onBack) { Text("Back".tr()) }
        }

        // Only an explanatory message is added here; the LazyColumn below is still composed, with
        // no rows.
        if (recordings.isEmpty()) {
            Text("No recordings yet. The original is recorded while you are live.".tr(),
                modifier = Modifier.padding(24.dp), color = Color.Gray)
        }

        LazyColumn(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keying by id keeps each row's state with its recording when others are added or
            // deleted, so ids must be unique, because LazyColumn rejects duplicate keys.
            items(recordings, key = { it.id }) { r ->
                RecordingCard(r, fmt, UploadRecordingAction(context, r), RequestDeleteAction(r, deleteTarget))
            }
        }
    }

    // Confirming cancels any upload for the id before the entry is removed from the store, then
    // clears the target. Dismissing the dialog or pressing Cancel only clears the target. The
    // dialog text depends on whether the recording is already UPLOADED.
    deleteTarget.value?.let { t ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = {
                TextButton(onClick = {
                    Uploader.cancel(context, t.id)
                    store.delete(t.id)
                    deleteTarget.value = null
                }) { Text("Delete".tr()) }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget.value = null }) {
                    Text("Cancel".tr())
                }
            },
            title = { Text("Delete recording?".tr()) },
            text = {
                Text(
                    (if (t.status == Recording.Status.UPLOADED)
                        "It is already on the server; only the copy on this phone is deleted."
                    else "It is not on the server yet. This can't be undone.").tr()
                )
            },
        )
    }
}

/** One row of the list: date, status and size, upload progress, and its Upload and Delete buttons. */
@Composable
internal fun RecordingCard(r: Recording, fmt: SimpleDateFormat, onUpload: () -> Unit, onDelete: () -> Unit) {
    ListItem(headlineContent = {
        Text(fmt.format(Date(r.created)),
            fontWeight = FontWeight.Medium, color = Color.White)
    }, supportingContent = {
        Column {
            // Shows the localized status label and the size text, for example "failed · 12 MB".
            Text("${statusText(r)} · ${r.sizeText}", color = Color.Gray)
            // Errors are shown in the same red that statusColor uses for FAILED.
            r.error?.let { Text(it.tr(), color = Color(0xFFFF453A), fontSize = 12.sp) }
            // Upload progress, shown while a value is known
            r.progress?.let {
                // The progress value is converted to Float for the indicator, which draws values
                // from 0 to 1 as empty to full.
                LinearProgressIndicator(
                    progress = { it.toFloat() },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                )
            }
        }
    }, leadingContent = {
        Box(
            Modifier.size(10.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(statusColor(r))
        )
    }, trailingContent = {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Upload now, for recordings that are not on the server yet.
            if (r.status != Recording.Status.UPLOADED && r.status != Recording.Status.RECORDING)
                // Of the five statuses, only RECORDED, UPLOADING and FAILED get an Upload button.
                // Delete is offered for every status, including a live RECORDING.
                RowButton("Upload".tr(), onUpload)
            RowButton("Delete".tr(), onDelete)
        }
    }, colors = ListItemDefaults.colors(containerColor = CardBg))
}

@Composable
private fun RowButton(text: String, onClick: () -> Unit) {
    // The clip comes before the background so the fill is rounded, and clickable comes before the
    // padding so the whole padded chip responds to taps.
    Box(
        Modifier.clip(RoundedCornerShape(8.dp))
            .background(Color.DarkGray)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Text(text, color = Color.White, fontSize = 13.sp)
    }
}

/**
 * The container colour for every RecordingCard.
 */
internal val CardBg = Color(0xFF1C1C1E)

/**
 * Shows RecordingsScreen in the Material dark colour scheme; Back finishes this activity.
 */
class RecordingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) { RecordingsScreen(onBack = { finish() }) }
        }
    }
}

/**
 * The label is chosen first and then the whole result goes through tr(). UPLOADED gets the check
 * mark only while the copy on the phone still exists (localDeleted is false).
 */
internal fun statusText(r: Recording): String = when (r.status) {
    Recording.Status.RECORDING -> "● recording"
    Recording.Status.RECORDED  -> "recorded"
    Recording.Status.UPLOADING -> "uploading…"
    Recording.Status.UPLOADED  -> if (r.localDeleted) "on server" else "on server ✓"
    Recording.Status.FAILED    -> "failed"
}.tr()

/**
 * RECORDED and UPLOADING fall through to gray, so only live, uploaded and failed recordings get a
 * distinct dot colour.
 */
internal fun statusColor(r: Recording): Color = when (r.status) {
    Recording.Status.RECORDING -> Color.Red
    Recording.Status.UPLOADED  -> Color(0xFF30D158)
    Recording.Status.FAILED    -> Color(0xFFFF453A)
    else -> Color.Gray
}
