package com.talvevex.n5cam

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.util.Locale

// Lightweight runtime localization. Every user-facing string flows through
// tr(); translations live in assets/strings.json.
//
// REACTIVITY: [lang] is a Compose mutableStateOf, so reading `L10n.lang` inside
// a composable makes it recompose when the language changes at runtime.
object L10n {
    /** "system" = follow the device locale; a code = explicit. */
    val languages = listOf("system", "en", "es", "pt", "ko", "ru")
    /**
     * English is not listed because its text is the key itself, so apply() reaches "en" through
     * the else branch.
     */
    private val supported = setOf("es", "pt", "ko", "ru")

    /** The active language; observable from composables. */
    var lang by mutableStateOf("en")
        private set

    private var app: Context? = null

    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    /** Resolve a stored language setting ("system" or a fixed code) to the active language. */
    fun apply(setting: String) {
        lang = when {
            setting == "system" -> systemLanguage()
            setting in supported -> setting
            else -> "en"
        }
    }

    /** The device's preferred language, falling back to English if unsupported. */
    fun systemLanguage(): String {
        val code = Locale.getDefault().language.lowercase()
        return if (code in supported) code else "en"
    }

    /** Locale matching the active language. */
    val locale: Locale
        get() = if (lang == "en") Locale.ENGLISH else Locale.forLanguageTag(lang)

    // strings.json lives in assets; index = key -> {lang: string}, loaded once.
    @Volatile private var table: Map<String, Map<String, String>>? = null

    // Regexes built from "{0}"-containing keys, matched against already-filled English text.
    @Volatile private var templates: List<Pair<Regex, String>> = emptyList()

    private fun load(): Map<String, Map<String, String>> {
        // Double-checked locking. The unlocked read is the fast path, and table is written last,
        // after templates, so a thread that sees a table also sees its templates.
        table?.let { return it }
        synchronized(this) {
            table?.let { return it }
            val t = mutableMapOf<String, Map<String, String>>()
            try {
                // init() must run before the first tr(). Otherwise this throws, the catch swallows
                // it, and an empty table is cached for good, leaving every string in English.
                val text = app!!.assets.open("strings.json")
                    .use { String(it.readBytes(), Charsets.UTF_8) }
                val root = JSONObject(text)
                root.keys().forEach { key ->
                    val perLang = root.getJSONObject(key)
                    t[key] = perLang.keys().asSequence().associateWith {
                        perLang.getString(it)
                    }
                }
            } catch (_: Throwable) {
                // missing/malformed asset: English fallback via key itself
            }
            // Only the first "{0}" becomes a capture group. For example, key "Saved {0} clips"
            // gives ^Saved (.+) clips$, so "Saved 3 clips" matches and its translation is filled
            // with "3".
            templates = t.keys.filter { it.contains("{0}") }.map { k ->
                val parts = k.split("{0}", limit = 2)
                Regex(
                    "^" + Regex.escape(parts[0]) + "(.+)" + Regex.escape(parts[1]) + "\$",
                    RegexOption.DOT_MATCHES_ALL,
                ) to k
            }
            table = t
            return t
        }
    }

    fun tr(key: String, vararg args: Any?): String {
        val current = lang // observable -> recomposes when it changes
        val t = load()
        if (current == "en") return fill(key, args)
        t[key]?.get(current)?.let { return fill(it, args) }
        // With no args the English text may already be filled in. The argument is recovered from
        // the first template that matches.
        if (args.isEmpty()) {
            for ((re, tmpl) in templates) {
                val m = re.matchEntire(key) ?: continue
                t[tmpl]?.get(current)?.let { return fill(it, arrayOf(m.groupValues[1])) }
            }
        }
        return fill(key, args)
    }

    // Plain replacement rather than String.format, so a literal '%' in a
    // translation is not treated as a conversion.
    private fun fill(s: String, args: Array<out Any?>): String =
        if (args.isNotEmpty()) s.replace("{0}", args[0].toString()) else s
}

/** Translates [key] into the active language; "{0}" takes the first of [args]. */
fun tr(key: String, vararg args: Any?): String = L10n.tr(key, *args)

fun String.tr(): String = L10n.tr(this)
