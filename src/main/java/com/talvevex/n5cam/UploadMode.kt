/*
 * Upload modes, each pairing a stored key with a translated display title.
 */
package com.talvevex.n5cam

enum class UploadMode(val key: String, private val label: String) {
    AFTER_STREAM("auto", "Right after stream"),
    WIFI_ONLY("wifi", "Wi-Fi only"),
    MANUAL("manual", "Manually");

    val title get() = tr(label)
}
