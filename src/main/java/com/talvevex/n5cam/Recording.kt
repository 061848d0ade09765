/*
 * Holds one recording's metadata as an immutable value and converts it to and from JSON. Changes
 * are made by copying the value. toJson leaves out progress, and also leaves out uploadedAt and
 * error when they are null. fromJson fills absent fields with defaults.
 */
package com.talvevex.n5cam

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Recording(
    val id: String,
    val created: Long,
    val ext: String,
    val duration: Double = 0.0,
    val size: Long = 0,
    val status: Status = Status.RECORDING,
    val chunkCount: Int = 0,
    val uploadedChunks: List<Int> = emptyList(),
    val uploadedAt: Long? = null,
    val localDeleted: Boolean = false,
    val error: String? = null,
    /** Upload progress as a fraction, while one is known; kept in memory only, not in the JSON. */
    val progress: Double? = null,
) {
    enum class Status { RECORDING, RECORDED, UPLOADING, UPLOADED, FAILED }

    /**
     * This is the file name inside the store directory, so an H264 recording is stored as its id
     * plus .ts.
     */
    val fileName get() = "$id.$ext"

    val sizeText get() = formatBytes(size)

    fun toJson() = JSONObject().apply {
        put("id", id); put("created", created); put("ext", ext)
        put("duration", duration); put("size", size); put("status", status.name)
        put("chunkCount", chunkCount); put("uploadedChunks", JSONArray(uploadedChunks))
        uploadedAt?.let { put("uploadedAt", it) }
        put("localDeleted", localDeleted)
        error?.let { put("error", it) }
    }

    companion object {
        /**
         * A missing id throws, while a status that is absent or not a known name falls back to
         * RECORDED instead of failing.
         */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject) = Recording(
            id = o.getString("id"), created = o.optLong("created"),
            ext = o.optString("ext", "mp4"), duration = o.optDouble("duration", 0.0),
            size = o.optLong("size"),
            status = runCatching { Status.valueOf(o.getString("status")) }
                .getOrDefault(Status.RECORDED),
            chunkCount = o.optInt("chunkCount"),
            uploadedChunks = o.optJSONArray("uploadedChunks")?.let { a ->
                (0 until a.length()).map(a::getInt)
            } ?: emptyList(),
            uploadedAt = if (o.has("uploadedAt")) o.getLong("uploadedAt") else null,
            localDeleted = o.optBoolean("localDeleted"),
            error = if (o.has("error")) o.getString("error") else null
        )
    }
}
