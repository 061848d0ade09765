package com.talvevex.n5cam

import androidx.compose.ui.graphics.Color

/**
 * Connection-quality model: a traffic-light level plus display and log text.
 */
data class NetQuality(
    val level: Level = Level.UNKNOWN,
    /** One-line summary. */
    val label: String = "—",
    /** Detail rows. */
    val details: List<String> = emptyList(),
    /** Compact text for logging. */
    val log: String = "",
) {
    enum class Level(val logName: String, val color: Color, val title: String) {
        GOOD("good", Color(0xFF30D158), "Good"),
        FAIR("fair", Color(0xFFFFD60A), "So-so"),
        BAD("bad", Color(0xFFFF453A), "Bad"),
        UNKNOWN("unknown", Color.Gray, "—"),
    }

    companion object {
        /** Traffic-light grading from RTT (ms), loss (%) and send rate (%). */
        fun grade(rtt: Int?, loss: Double?, sendPct: Int?, netLimited: Boolean = false): Level {
            // With neither RTT nor loss known, the result is UNKNOWN even if netLimited or sendPct
            // is given.
            if (rtt == null && loss == null) return Level.UNKNOWN
            // Worst level is checked first. A missing value counts as RTT 0, loss 0 or send rate
            // 100%. Example: rtt 200, loss 1.0 gives FAIR.
            return when {
                (rtt ?: 0) > 400 || (loss ?: 0.0) > 5.0 || (netLimited && (sendPct ?: 100) < 50) -> Level.BAD
                (rtt ?: 0) > 150 || (loss ?: 0.0) >= 2.0 || netLimited -> Level.FAIR
                else -> Level.GOOD
            }
        }
    }
}
