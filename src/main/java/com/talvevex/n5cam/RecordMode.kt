/*
 * Lists the fixed recording presets with their frame size, frame rate and bitrate; OFF carries
 * zeros throughout.
 */
package com.talvevex.n5cam

enum class RecordMode(val key: String, private val label: String,
                      val width: Int, val height: Int, val fps: Int, val bitrate: Int) {
    OFF("off", "Off", 0, 0, 0, 0),
    HD1080P60("1080p60", "1080p60, 20 Mbps", 1920, 1080, 60, 20_000_000),
    UHD4K30("4k30",    "4K30, 40 Mbps",       3840, 2160, 30, 40_000_000);

    val title get() = tr(label)
}
