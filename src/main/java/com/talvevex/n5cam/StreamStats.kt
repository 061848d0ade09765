package com.talvevex.n5cam

/** Point-in-time outbound stream numbers. */
data class StreamStats(
    val width: Int = 0,
    val height: Int = 0,
    val fps: Double = 0.0,
    val kbps: Int = 0,
    val rttMs: Int? = null,
    val lossPct: Double? = null,
    val proto: String = "",
    val limitation: String = "",
)
