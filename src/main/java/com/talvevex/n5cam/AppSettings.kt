/*
 * Holds the app's configuration as Compose state that survives restarts: each value is read once
 * when the single instance is built, and its update method sets the state and then writes the
 * value back, so screens recompose at once. Plain values go to shared preferences, while the
 * password and n5Key go to SecretStore. The derived getters at the end (channel id, base URL,
 * server check, auth header, record bitrate) recompute from the current state on every read.
 * Building the instance also starts L10n with the stored language, so get() must run before
 * anything depends on the chosen language.
 */
package com.talvevex.n5cam

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URI

/** Persisted configuration: prefs for plain values, a separate secret store for secrets. */
class AppSettings private constructor(ctx: Context) {
  /**
   * Writes use apply(), so the state changes right away and the disk write happens in the
   * background.
   */
  private val prefs: SharedPreferences = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
  private val secrets = SecretStore(ctx)

  /**
   * The password is stored exactly as typed; its readers trim it themselves.
   */
  var password by mutableStateOf(secrets.get("pass") ?: ""); private set
  fun updatePassword(v: String) { password = v; secrets.put("pass", v) }

  var server by mutableStateOf(prefs.getString("server", "") ?: ""); private set
  fun updateServer(v: String) { server = v; prefs.edit().putString("server", v).apply() }

  /**
   * A stored name that matches no entry falls back to the default instead of throwing, as valueOf
   * would.
   */
  var quality by mutableStateOf(StreamQuality.entries.firstOrNull { it.name == prefs.getString("quality", null) } ?: StreamQuality.P720_60); private set
  fun updateQuality(v: StreamQuality) { quality = v; prefs.edit().putString("quality", v.name).apply() }

  var bitrateMbps by mutableStateOf(prefs.getInt("bitrate", 5)); private set
  fun updateBitrate(v: Int) { bitrateMbps = v; prefs.edit().putInt("bitrate", v).apply() }

  var recordMode by mutableStateOf(RecordMode.entries.firstOrNull { it.name == prefs.getString("record", null) } ?: RecordMode.HD1080P60); private set
  fun updateRecordMode(v: RecordMode) { recordMode = v; prefs.edit().putString("record", v.name).apply() }

  var recordCodec by mutableStateOf(RecordCodec.entries.firstOrNull { it.name == prefs.getString("codec", null) } ?: RecordCodec.H264); private set
  fun updateRecordCodec(v: RecordCodec) { recordCodec = v; prefs.edit().putString("codec", v.name).apply() }

  var uploadMode by mutableStateOf(UploadMode.entries.firstOrNull { it.name == prefs.getString("upload", null) } ?: UploadMode.AFTER_STREAM); private set
  fun updateUploadMode(v: UploadMode) { uploadMode = v; prefs.edit().putString("upload", v.name).apply() }

  var keepDays by mutableStateOf(prefs.getInt("keepDays", 7)); private set
  fun updateKeepDays(v: Int) { keepDays = v; prefs.edit().putInt("keepDays", v).apply() }

  var n5User by mutableStateOf(prefs.getString("n5user", "") ?: ""); private set
  /**
   * The trimmed text is what both the state and the stored value hold, so they always match.
   */
  fun updateN5User(v: String) { n5User = v.trim(); prefs.edit().putString("n5user", n5User).apply() }

  var n5Email by mutableStateOf(prefs.getString("n5email", "") ?: ""); private set
  fun updateN5Email(v: String) { n5Email = v.trim(); prefs.edit().putString("n5email", n5Email).apply() }

  var n5Key by mutableStateOf(secrets.get("n5key") ?: ""); private set
  fun updateN5Key(v: String) { n5Key = v.trim(); secrets.put("n5key", n5Key) }

  /**
   * A stored code that is no longer listed in L10n.languages reads as "system".
   */
  var language by mutableStateOf(prefs.getString("language", null)?.takeIf { it in L10n.languages } ?: "system"); private set
  fun updateLanguage(v: String) {
    // Unknown codes are ignored and change neither the state nor prefs.
    if (v !in L10n.languages) return
    language = v; prefs.edit().putString("language", v).apply()
    L10n.apply(v)
  }

  var n5LogUrl by mutableStateOf(prefs.getString("n5log", null) ?: "https://mirror.example/api/logs"); private set
  fun updateN5LogUrl(v: String) {
    // Blank input resets to the default log URL, which is saved as null so the key is removed and
    // the next read falls back to the default.
    n5LogUrl = v.trim().ifEmpty { "https://mirror.example/api/logs" }
    prefs.edit().putString("n5log", if (n5LogUrl == "https://mirror.example/api/logs") null else n5LogUrl).apply()
  }

  /**
   * This runs after the property initializers above, so language already holds the stored or
   * fallback value.
   */
  init { L10n.init(ctx); L10n.apply(language) } // apply the stored language on startup

  /** Channel id = part of the password before ':' (null if there is none). */
  val channelId: String? get() = password.trim().substringBefore(':', "").ifEmpty { null }
  /** Base URL (scheme-less input gets https). */
  val baseUrl: String get() { val s = server.trim().trimEnd('/'); return if ("://" in s) s else "https://$s" }
  /** A usable host is entered — password may be empty. */
  val hasServer: Boolean get() {
    val s = server.trim()
    if (s.isEmpty()) return false
    // A scheme-less entry gets https so URI can find a host; text that URI rejects becomes null
    // through runCatching, so hasServer is false.
    val host = runCatching { URI(if ("://" in s) s else "https://$s").host }.getOrNull()
    return !host.isNullOrEmpty()
  }
  /** Both host and password set. */
  val isConfigured: Boolean get() = hasServer && password.isNotEmpty()
  /**
   * The whole trimmed password, channel id included, becomes the bearer token.
   */
  val authHeader: String get() = "Bearer ${password.trim()}"
  /** Effective capture bitrate = record mode's bitrate scaled by the codec factor. */
  val recordBitrate: Int get() = (recordMode.bitrate * recordCodec.bitrateFactor).toInt()

  companion object {
    // The instance is built at most once (double-checked locking) and keeps only the application
    // context.
    @Volatile private var instance: AppSettings? = null
    fun get(ctx: Context): AppSettings =
        instance ?: synchronized(this) { instance ?: AppSettings(ctx.applicationContext).also { instance = it } }
  }
}
