package com.talvevex.n5cam

import android.content.Context

/** Secrets (stream password, N5 key), kept in their own private prefs file apart from "settings". */
class SecretStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("secrets", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    fun put(key: String, value: String) { prefs.edit().putString(key, value).apply() }
}
