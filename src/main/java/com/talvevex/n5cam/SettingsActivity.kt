package com.talvevex.n5cam

import android.content.ClipboardManager
import android.graphics.ImageDecoder
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

class SettingsActivity : ComponentActivity() {
    private val m: AppModel get() = model

    /**
     * Launchers are created as properties because they must be registered before the activity
     * starts.
     */
    private val scan = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { m.applySettingsCode(it) }  // null = user backed out; keep settings
    }

    /**
     * A null uri means nothing was picked, and settings are left unchanged.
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
        // A failed decode or an image with no QR still reaches applySettingsCode, as an empty
        // string.
        m.applySettingsCode(text ?: "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The dark scheme is always used, whatever the system theme.
            MaterialTheme(colorScheme = darkColorScheme()) {
                // Paste reads only the first clipboard item, coerced to text. The scanner accepts
                // only QR codes, with no beep and orientation locked.
                SettingsScreen(
                    onClose = { finish() },
                    onScanQR = {
                        scan.launch(
                            ScanOptions()
                                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                .setPrompt(tr("Point at the N5Cam settings QR"))
                                .setBeepEnabled(false)
                                .setOrientationLocked(true)
                        )
                    },
                    onChooseFromGallery = {
                        pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    onPasteCode = {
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
