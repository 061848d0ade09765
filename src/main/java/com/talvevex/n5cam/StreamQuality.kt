package com.talvevex.n5cam

/** Stream resolution and frame-rate presets. */
enum class StreamQuality(val key: String, val title: String, val width: Int, val height: Int, val fps: Int) {
    /**
     * Key and title are the same string for each preset.
     */
    P720_60("720p60", "720p60", 1280, 720, 60),
    P720_120("720p120", "720p120", 1280, 720, 120),
    P1080_30("1080p30", "1080p30", 1920, 1080, 30),
    P1080_60("1080p60", "1080p60", 1920, 1080, 60);

    /** Translated warning for the experimental 120 fps preset; null for the others. */
    val note: String?
        get() = when (this) {
            // Only the 120 fps preset has a note; the camera may drop it to 60 fps.
            P720_120 -> tr("Experimental: about 10 ms less delay. Darker and noisier in low light, slower autofocus, needs 5–8 Mbps. Many Android phones can't stream 120 fps; the camera falls back to 60 (see Camera below).")
            else -> null
        }
}
