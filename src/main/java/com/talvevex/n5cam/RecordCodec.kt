/*
 * Defines two recording codecs, each with key, title and bitrate factor.
 */
package com.talvevex.n5cam

enum class RecordCodec(val key: String, val title: String, val bitrateFactor: Double) {
    H264("h264", "H.264", 1.0),
    HEVC("hevc", "HEVC", 0.5);
}
