/*
 * Hosts the settings screen and feeds imported settings into the model. Three import routes
 * (scanning a QR with the camera, decoding a QR from a chosen photo, reading the clipboard) all
 * end in applySettingsCode. SettingsScreen reads everything it shows from the model's settings and
 * recomposes when they change. While the settings are configured, it pings the server in the
 * background every 10 s. On top of the screen it layers the model's alert, the server-message
 * dialog and a dialog that exports the current settings as a QR.
 */
package com.talvevex.n5cam

import android.content.ClipboardManager
import android.graphics.ImageDecoder
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The result launchers are created as property initialisers, so they are registered while the
 * activity is being constructed; launchers registered after the activity has started are rejected
 * by the Activity Result API.
 */
class SettingsActivity : ComponentActivity() {
    /**
     * A getter, so `model` is looked up on every access rather than captured once when the
     * activity is built.
     */
    private val m: AppModel get() = model

    private val scan = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { m.applySettingsCode(it) }  // null = user backed out; keep settings
    }

    /**
     * The system photo picker returns null when the user closes it without choosing; in that case
     * nothing is applied and the current settings stay.
     */
    private val pickPhoto = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // Software allocation so the decoded pixels can be read for the QR.
        val text = try {
            val bmp = ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri)) { d, _, _ ->
                d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
            SettingsQR.decodeQR(bmp)
        } catch (e: Throwable) { null }
        // A decode or QR-read failure becomes an empty string, so applySettingsCode is still
        // called. The scanner path is different: backing out there calls nothing.
        m.applySettingsCode(text ?: "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // Only the import actions need the activity, for its launchers and clipboard
                // service, so they are passed in as lambdas; the screen itself reaches the model
                // through the composition's context.
                SettingsScreen(
                    onBack = { finish() },
                    onScan = {
                        scan.launch(
                            ScanOptions()
                                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                .setPrompt(tr("Point at the N5Cam settings QR"))
                                .setBeepEnabled(false)
                                .setOrientationLocked(true)
                        )
                    },
                    onPhoto = {
                        pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    onPaste = {
                        val cm = getSystemService(ClipboardManager::class.java)
                        val text = cm.primaryClip?.takeIf { it.itemCount > 0 }
                            ?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
                        // An empty clipboard is passed on as a single space.
                        m.applySettingsCode(text.ifEmpty { " " })
                    }
                )
            }
        }
    }
}

/**
 * One client is shared by every ping. Each call is capped at 5 s in total. Redirects are not
 * followed, so a 3xx reply is itself the answer and counts as reachable without its target being
 * fetched.
 */
private val pingClient = OkHttpClient.Builder()
    .callTimeout(5, TimeUnit.SECONDS).followRedirects(false).build()

/**
 * `reachable` has three states: null means not yet known (shown as "checking…"), true means the
 * last ping got any response, and false means it failed. Both it and `showQR` survive
 * recomposition through remember but are not saved across activity recreation.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onScan: () -> Unit, onPhoto: () -> Unit, onPaste: () -> Unit) {
    val ctx = LocalContext.current
    val model = ctx.model
    val settings = model.settings
    var showQR by remember { mutableStateOf(false) }
    var reachable by remember { mutableStateOf<Boolean?>(null) }

    // Re-check the server every 10 s while the settings are configured;
    // restarts whenever the URL or the configured state changes.
    LaunchedEffect(settings.baseUrl, settings.isConfigured) {
        // Cleared first, so that after a URL change the old result isn't shown while the new
        // server is being pinged.
        reachable = null
        // The condition is read again each round. Because settings.isConfigured is also an effect
        // key, a change to it cancels this loop, even mid-delay, and starts a fresh one.
        while (settings.isConfigured) {
            // ping blocks on network I/O, so it runs on the IO dispatcher; a network call on the
            // main thread would throw NetworkOnMainThreadException.
            reachable = withContext(Dispatchers.IO) { ping(settings.baseUrl) }
            delay(10_000)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF111111))
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This spacer offsets the Done button on the right, so the weighted, centre-aligned
            // title sits near the middle of the row.
            Spacer(Modifier.size(64.dp))
            Text(
                tr("Settings"),
                Modifier.weight(1f),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            TextButton(onClick = onBack) { Text(tr("Done")) }
        }

        // Padding is applied after verticalScroll, so it belongs to the scrolled content and moves
        // with it rather than framing a fixed viewport.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Card {
                ActionRow("▣  ${tr("Scan settings QR")}", onScan)
                HorizontalDivider()
                ActionRow("🖼  ${tr("Choose QR from Photos")}", onPhoto)
                HorizontalDivider()
                ActionRow("📋  ${tr("Paste")}", onPaste)
                HorizontalDivider()
                ActionRow("⊞  ${tr("Show settings QR")}") { showQR = true }
            }

            Header(tr("Status"))
            Card { statusRows(settings, reachable) }

            Header(tr("Language"))
            Card {
                Picker(
                    label = tr("Language"),
                    value = settings.language,
                    options = L10n.languages,
                    optionLabel = { languageName(it) },
                    onPick = { settings.updateLanguage(it) },
                )
            }

            Header(tr("Video quality"))
            Card {
                Picker(
                    label = tr("Quality"),
                    value = settings.quality,
                    options = StreamQuality.entries,
                    optionLabel = { it.title },
                    onPick = { settings.updateQuality(it) },
                )
                HorizontalDivider()
                // The choices are fixed at 3, 5 and 8 Mbps. A stored value outside this list still
                // shows as its label, but no menu item is bolded.
                Picker(
                    label = tr("Bitrate"),
                    value = settings.bitrateMbps,
                    options = listOf(3, 5, 8),
                    optionLabel = { "$it Mbps" },
                    onPick = { settings.updateBitrate(it) },
                )
            }
            // The footer appears only for qualities that carry a note.
            settings.quality.note?.let { Footer(it) }

            Header(tr("Original for the model"))
            Card { statusModelRows(model, settings) }
            // This text follows the chosen codec and changes as soon as the Codec picker in the
            // card above is used.
            Footer(
                if (settings.recordCodec == RecordCodec.HEVC)
                    tr("HEVC is half the size, but on Android it's saved as mp4: if the app is killed mid-recording, that file is lost. The server accepts it, but not every browser can play it.")
                else tr("H.264 is saved as MPEG-TS: if the app is killed, everything recorded so far is kept and uploaded."),
            )
            Card {
                Labeled(tr("Camera"), model.camera.captureInfo)
                HorizontalDivider()
                Labeled(tr("Encoder"), model.publisher.encoderName ?: tr("none (streaming unavailable)"))
                HorizontalDivider()
                // versionName can be null for a package, so it is shown as an empty string in that
                // case.
                Labeled(tr("Version"), ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "")
            }
        }
    }

    // The dialog is part of this composition, so its includePassword state starts off again each
    // time it is reopened.
    if (showQR) QRDialog(settings) { showQR = false }

    // The alert is a title/text pair. Tapping OK or dismissing it both clear model.alert, which
    // removes the dialog on the next recomposition.
    model.alert?.let { (title, text) ->
        AlertDialog(
            onDismissRequest = { model.alert = null },
            confirmButton = { TextButton({ model.alert = null }) { Text(tr("OK")) } },
            title = { Text(title) }, text = { Text(text) },
        )
    }
    // Server message: cannot be dismissed, only confirmed with OK.
    model.messages.current?.let { m ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton({ model.messages.ok() }) { Text(tr("OK")) } },
            title = { Text(m.title) }, text = { Text(m.text) },
            properties = DialogProperties(
                dismissOnBackPress = false, dismissOnClickOutside = false,
            ),
        )
    }
}

// Renders the current settings as a QR so another phone, or the system
// Camera app, can import them by scanning.
@Composable
private fun QRDialog(settings: AppSettings, onClose: () -> Unit) {
    // Off by default, so the exported QR leaves the password out unless the switch is turned on.
    var includePassword by remember { mutableStateOf(false) }
    // The payload is rebuilt on every recomposition, but the bitmap below is cached by payload, so
    // the image is regenerated only when the encoded text changes, for example when the password
    // switch is flipped.
    val payload = SettingsQR.encode(settings, includePassword)
    val bmp = remember(payload) { SettingsQR.image(payload) }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(tr("Done")) } },
        title = { Text(tr("Show settings QR")) },
        text = {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    Modifier
                        .background(Color.White, RoundedCornerShape(12.dp))
                        .padding(8.dp),
                ) {
                    // FilterQuality.None keeps the QR modules sharp-edged when the bitmap is
                    // scaled up to 260 dp. The padded white box behind it gives a light margin
                    // against the dark theme.
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .widthIn(max = 280.dp)
                            .size(260.dp),
                        filterQuality = FilterQuality.None,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Include password"), Modifier.weight(1f))
                    Switch(includePassword, { includePassword = it })
                }
                Text(
                    tr("Scan this code in N5Cam on another phone (Settings → Scan settings QR) or with the system Camera app."),
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
            }
        },
    )
}

/**
 * Groups rows on one rounded panel; rows supply their own padding, and the dividers between them
 * are drawn by the caller.
 */
@Composable
private fun Card(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(CardBg, RoundedCornerShape(12.dp)),
    ) { content() }
}

@Composable
private fun Header(s: String) =
    Text(s.uppercase(), Modifier.padding(start = 12.dp, top = 6.dp), color = Color.Gray, fontSize = 12.sp)

@Composable
private fun Footer(s: String) =
    Text(s, Modifier.padding(horizontal = 12.dp), color = Color.Gray, fontSize = 12.sp)

/**
 * The whole row width is clickable, and the padding sits inside the clickable area, so the touch
 * target includes it.
 */
@Composable
private fun ActionRow(s: String, onClick: () -> Unit) =
    Text(
        s,
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 16.sp,
    )

@Composable
private fun Labeled(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = Color.White, softWrap = false)
        Spacer(Modifier.size(12.dp))
        Text(
            value, Modifier.weight(1f), color = Color.Gray, textAlign = TextAlign.End,
        )
    }
}

/**
 * A generic dropdown row. The current value's label is shown on the right; tapping the row opens
 * the menu. Choosing an item calls onPick and closes the menu. The item equal to the current value
 * (by ==) is drawn semi-bold. Each Picker keeps its own open state.
 */
@Composable
private fun <T> Picker(
    label: String, value: T, options: List<T>,
    optionLabel: (T) -> String, onPick: (T) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { open = true }
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(label, color = Color.White, softWrap = false)
            Spacer(Modifier.size(12.dp))
            Text(
                "${optionLabel(value)}  ⌄", Modifier.weight(1f), color = Color.Gray,
                textAlign = TextAlign.End,
            )
        }
        // Anchored to the row's top-end corner. A tap outside the menu or a back press closes it
        // without calling onPick.
        DropdownMenu(open, { open = false }, Modifier.align(Alignment.TopEnd)) {
            options.forEach { o ->
                DropdownMenuItem(
                    text = {
                        Text(
                            optionLabel(o),
                            fontWeight = if (o == value) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    },
                    onClick = { onPick(o); open = false },
                )
            }
        }
    }
}

// The Status card: the server, whether it answered the last ping, the password and the channel.
@Composable
private fun statusRows(settings: AppSettings, reachable: Boolean?) {
    Labeled(tr("Server"), if (settings.hasServer) settings.baseUrl else tr("not set"))
    HorizontalDivider()
    // When the settings are not configured, a dash is shown whatever the last ping returned,
    // because the ping loop does not run in that state.
    Labeled(tr("Connection"), when {
        !settings.isConfigured -> "—"
        reachable == null -> tr("checking…")
        reachable -> tr("reachable")
        else -> tr("not reachable")
    })
    HorizontalDivider()
    Labeled(tr("Password"), if (settings.password.isNotEmpty()) tr("set") else tr("not set"))
    HorizontalDivider()
    // A null channelId is shown as a dash.
    Labeled(tr("Channel"), settings.channelId ?: "—")
}

// The "Original for the model" card: what is recorded while live, and how and when it is uploaded.
@Composable
private fun statusModelRows(model: AppModel, settings: AppSettings) {
    Picker(
        label = tr("Record"), value = settings.recordMode, options = RecordMode.entries,
        optionLabel = { it.title }, onPick = { settings.updateRecordMode(it) },
    )
    HorizontalDivider()
    Picker(
        label = tr("Codec"), value = settings.recordCodec, options = RecordCodec.entries,
        optionLabel = { it.title }, onPick = { settings.updateRecordCodec(it) },
    )
    HorizontalDivider()
    Picker(
        label = tr("Upload"), value = settings.uploadMode, options = UploadMode.entries,
        optionLabel = { it.title }, onPick = { settings.updateUploadMode(it) },
    )
    HorizontalDivider()
    // 0 means files are kept until uploaded; 7 and 30 are days, filled into the "{0} days"
    // pattern.
    Picker(
        label = tr("Keep on phone"), value = settings.keepDays, options = listOf(0, 7, 30),
        optionLabel = { if (it == 0) tr("until uploaded") else tr("{0} days", it) },
        onPick = { settings.updateKeepDays(it) },
    )
}

/**
 * Any code not listed here, including one that L10n.languages may contain, is labelled with the
 * translated "System".
 */
private fun languageName(code: String): String = when (code) {
    "en" -> "English"; "ru" -> "Русский"; "es" -> "Español"
    "pt" -> "Português"; "ko" -> "한국어"; else -> tr("System")
}

// HEAD request: any response counts as reachable, any failure as not.
private fun ping(url: String): Boolean = try {
    // A HEAD request is sent without following redirects, and use closes the response. Any HTTP
    // status, 4xx and 5xx included, returns true. A malformed URL makes Request.Builder.url throw,
    // which is caught here and returns false.
    pingClient.newCall(Request.Builder().url(url).head().build())
        .execute().use { true }
} catch (_: Throwable) {
    false
}
