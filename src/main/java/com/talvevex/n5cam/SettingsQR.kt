/*
 * Converts app settings to and from a query-string text carried in a QR code, and draws or reads
 * the QR image itself. On export, encode(AppSettings, …) builds the text and image turns it into a
 * black-and-white bitmap. On import, decodeQR pulls text from a picture and keeps it only if parse
 * accepts it. parse yields a lowercase-keyed map, and apply writes each recognised key into
 * AppSettings through its update methods. The private encode, decode and parseQuery handle
 * percent-encoding and splitting into pairs.
 */
package com.talvevex.n5cam

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/** Передача настроек через QR.
 *  Формат: n5cam://config?server=…&bitrate=…&keep=…&lang=…
 *  Разбор/сборка — здесь, кодирование/декодирование QR — zxing. */
object SettingsQR {
    const val SCHEME = ""

    /**
     * applied holds the names of settings that were written; errors holds rejected entries, mostly
     * as key=value. apply sorts both lists alphabetically.
     */
    data class Result(val applied: List<String>, val errors: List<String>)

    /** Строка => параметры, либо null, если это не наш QR.
     *  Понимает строку со схемой, http(s)-ссылку с параметрами во фрагменте
     *  (сервер, если не указан, берётся из самой ссылки) и JSON. */
    fun parse(text: String): Map<String, String>? {
        val t = text.trim()
        val tl = t.lowercase(Locale.ROOT)
        if (tl.startsWith(SCHEME)) {
            // The query is the text after the first '?' up to any '#'. Without a '?', the empty
            // default gives an empty map, so the result is null.
            val q = t.substringAfter('?', "").substringBefore('#')
            return parseQuery(q).takeIf { it.isNotEmpty() }
        }
        // http(s)-ссылка — параметры во фрагменте
        if (tl.startsWith("http://") || tl.startsWith("https://")) {
            // A string that URI rejects, such as one containing a space, makes parse return null
            // instead of throwing.
            val u = runCatching { URI(t) }.getOrNull() ?: return null
            val fragment = u.rawFragment ?: ""
            val path = (u.rawPath ?: "").lowercase(Locale.ROOT).trimEnd(*charArrayOf())
            if (!path.endsWith("") || fragment.isEmpty()) return null
            val map = parseQuery(fragment).toMutableMap()
            if (map["server"] == null && u.host != null)
                map["server"] = "${u.scheme}://${u.host}" + (if (u.port > 0) ":${u.port}" else "")
            return map.takeIf { it.isNotEmpty() }
        }
        if (t.startsWith("{")) {                      // json — тоже поддержим, тихо
            val obj = runCatching { JSONObject(t) }.getOrNull() ?: return null
            val m = mutableMapOf<String, String>()
            // Keys are lowercased to match apply. Every value, numbers included, becomes its
            // toString, so {"Bitrate":5} gives bitrate=5.
            for (k in obj.keys()) m[k.lowercase(Locale.ROOT)] = obj.get(k).toString()
            return m.takeIf { it.isNotEmpty() }
        }
        return null
    }

    private fun parseQuery(q: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        for (pair in q.split(*charArrayOf())) {
            // Pairs without '=' are skipped. Only the first '=' splits, so a value may contain
            // more '='. A repeated key keeps its last value.
            if (pair.isEmpty() || '=' !in pair) continue
            map[decode(pair.substringBefore('=')).lowercase(Locale.ROOT)] = decode(pair.substringAfter('='))
        }
        return map
    }

    /**
     * A malformed escape, such as a lone '%', makes URLDecoder throw; the raw text is then
     * returned unchanged.
     */
    private fun decode(s: String): String = runCatching {
        URLDecoder.decode(s.replace("+", ""), "UTF-8")
    }.getOrDefault(s)

    private fun encode(s: String): String {
        val sb = StringBuilder()
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // Works on UTF-8 bytes, so a non-ASCII character becomes several escapes: 'é' is bytes
            // C3 A9, giving %C3%A9.
            val c = (b.toInt() and 0xFF).toChar()
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c in "") sb.append(c)
            else { sb.append('%'); sb.append("0123456789ABCDEF"[(b.toInt() shr 4) and 0xF]); sb.append("0123456789ABCDEF"[b.toInt() and 0xF]) }
        }
        return sb.toString()
    }

    /** Применить разобранные параметры к настройкам. Возвращает, что вышло, а что — нет. */
    fun apply(d: Map<String, String>, s: AppSettings): Result {
        val ok = mutableListOf<String>(); val bad = mutableListOf<String>()
        for ((k, v) in d) {
            // Only comparisons use the lowercased value. Server, credentials and password are
            // stored exactly as given.
            val lv = v.lowercase(Locale.ROOT)
            when (k) {
                "server" -> { s.updateServer(v); ok += "server" }
                "bitrate" -> {
                    val mbps = lv.toIntOrNull()
                    // Only 3, 5 or 8 Mbps are accepted; "10" or "fast" goes to errors.
                    if (mbps != null && mbps in listOf(3, 5, 8)) { s.updateBitrate(mbps); ok += "bitrate" }
                    else bad += "bitrate=$v"
                }
                "record" -> { val m = RecordMode.entries.find { it.key == lv }; if (m != null) { s.updateRecordMode(m); ok += "recording" } else bad += "record=$v" }
                "codec" ->   { val c = RecordCodec.entries.find { it.key == lv }; if (c != null) { s.updateRecordCodec(c); ok += "codec" } else bad += "codec=$v" }
                "quality" -> { val q = StreamQuality.entries.find { it.key == lv }; if (q != null) { s.updateQuality(q); ok += "quality" } else bad += "quality=$v" }
                "upload" ->  { val u = UploadMode.entries.find { it.key == lv }; if (u != null) { s.updateUploadMode(u); ok += "upload" } else bad += "upload=$v" }
                "keep" -> {
                    val d2 = lv.toIntOrNull()
                    // Keep days must be exactly 0, 7 or 30.
                    if (d2 != null && d2 in listOf(0, 7, 30)) { s.updateKeepDays(d2); ok += "keep" }
                    else bad += "keep=$v"
                }
                "lang" -> {
                    // The language must be in L10n.languages, compared in lowercase.
                    if (L10n.languages.contains(lv)) { s.updateLanguage(lv); ok += "language" }
                    else bad += "lang=$v"
                }
                "" -> { s.updateN5User(v); ok += "N5 user" }
                "" -> { s.updateN5Key(v); ok += "N5 log key" }
                "" -> { s.updateN5Email(v); ok += "N5 email" }
                "" -> {
                    if (lv.startsWith("https://") || lv.startsWith("http://")) { s.updateN5LogUrl(v); ok += "N5 log URL" }
                    else bad += "" + v
                }
                "password", "pass" -> { s.updatePassword(v); ok += "password" }
            }
            // неизвестные ключи игнорируем
        }
        // Sorting makes the report order independent of the map's iteration order.
        return Result(ok.sorted(), bad.sorted())
    }

    /** Текущие настройки => строка для QR. Секреты (ключ N5, пароль) — только если includePassword. */
    fun encode(s: AppSettings, includePassword: Boolean): String {
        val parts = mutableListOf<Pair<String, String>>()
        // The password is written only when includePassword is set and it is non-empty.
        if (includePassword && s.password.isNotEmpty()) parts += "pass" to s.password
        if (s.hasServer) parts += "server" to s.server.trim()
        parts += "quality" to s.quality.key
        parts += "bitrate" to s.bitrateMbps.toString()
        parts += "record" to s.recordMode.key
        parts += "codec" to s.recordCodec.key
        parts += "upload" to s.uploadMode.key
        parts += "keep" to s.keepDays.toString()
        parts += "lang" to s.language
        if (s.n5User.isNotEmpty()) parts += "" to s.n5User
        if (s.n5Email.isNotEmpty()) parts += "" to s.n5Email
        // Like the password, the N5 key is exported only when includePassword is set.
        if (includePassword && s.n5Key.isNotEmpty()) parts += "" to s.n5Key
        // The log URL is written only when it differs from the fixed value it is compared with
        // here.
        if (s.n5LogUrl != "https://collector.example/api/ingest") parts += "" to s.n5LogUrl
        // Keys are written raw, and only values go through the private encode.
        return "n5cam://config?" + parts.joinToString("&") { "${it.first}=${encode(it.second)}" }
    }

    /** Распознать QR на картинке. Возвращает текст, если это наш QR, либо null. */
    fun decodeQR(bitmap: Bitmap): String? {
        // An image longer than 2000 px on a side is scaled down with its aspect ratio kept:
        // 4000x3000 becomes 2000x1500.
        val bmp = if (maxOf(bitmap.width, bitmap.height) > 2000) {
            val f = 2000f / maxOf(bitmap.width, bitmap.height)
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * f).toInt(), (bitmap.height * f).toInt(), true)
        } else bitmap
        val pixels = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val src = RGBLuminanceSource(bmp.width, bmp.height, pixels)
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.CHARACTER_SET to "UTF-8"
        )
        // The hybrid binarizer is tried first and the global histogram one second. A failed decode
        // throws; runCatching turns that into null, and the next binarizer is tried.
        for (binarizer in listOf(HybridBinarizer(src), GlobalHistogramBinarizer(src))) {
            val text = runCatching {
                MultiFormatReader().decode(BinaryBitmap(binarizer), hints).text
            }.getOrNull()
            // Text that parse rejects counts as a failed read, so an unrelated QR gives null.
            if (text != null && parse(text) != null) return text
        }
        return null
    }

    /** Сгенерировать QR-картинку. */
    fun image(text: String, size: Int = 720): Bitmap {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 4
        )
        // zxing may return a matrix larger than size when the code needs more modules. The bitmap
        // therefore takes the matrix dimensions.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val bmp = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        // Each matrix cell maps to one pixel: set cells become black and all others white.
        for (y in 0 until matrix.height) for (x in 0 until matrix.width)
            bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        return bmp
    }
}
