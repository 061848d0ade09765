/*
 * Defines a traffic-light connection-quality value and a Compose badge that shows it. grade turns
 * round-trip time, loss percent and send-rate percent into a Level. NetBadge draws a colored dot
 * and the label in a pill. Tapping the pill opens a dialog with the translated level title and the
 * detail rows.
 */
package com.talvevex.n5cam

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    /**
     * logName is the lowercase form used in logs. color fills the dot and tints the badge border.
     * title is the dialog heading and passes through tr before display.
     */
    enum class Level(val logName: String, val color: Color, val title: String) {
        GOOD("good", Color(0xFF30D158), "Good"),
        FAIR("fair", Color(0xFFFFD60A), "So-so"),
        BAD("bad", Color(0xFFFF453A), "Bad"),
        UNKNOWN("unknown", Color.Gray, "—"),
    }

    companion object {
        /** Traffic-light grading from RTT (ms), loss (%) and send rate (%). */
        fun grade(rtt: Int?, loss: Double?, sendPct: Int?, netLimited: Boolean = false): Level {
            // Only when both rtt and loss are missing is the level UNKNOWN. A single missing value
            // counts as 0 below, and a missing sendPct counts as 100.
            if (rtt == null && loss == null) return Level.UNKNOWN
            // Branches are checked worst first, so any one BAD trigger wins. For example, rtt 200
            // with loss 1.0 gives FAIR, and rtt 100 with loss 6.0 gives BAD. With netLimited,
            // sendPct 40 gives BAD and 80 gives FAIR.
            return when {
                (rtt ?: 0) > 400 || (loss ?: 0.0) > 5.0 || (netLimited && (sendPct ?: 100) < 50) -> Level.BAD
                (rtt ?: 0) > 150 || (loss ?: 0.0) >= 2.0 || netLimited -> Level.FAIR
                else -> Level.GOOD
            }
        }
    }
}

@Composable
fun NetBadge(q: NetQuality) {
    var open by remember { mutableStateOf(false) }
    Row(
        Modifier.height(26.dp)
            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(13.dp))
            .border(1.dp, q.level.color.copy(alpha = 0.8f), RoundedCornerShape(13.dp))
            .clickable { open = true }
            .padding(horizontal = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(9.dp).background(q.level.color, CircleShape))
        // Авто-уменьшение шрифта, чтобы текст гарантированно помещался в бейдж.
        val label = q.label
        // The size resets to 11 when the label changes. Each overflowing layout lowers it by one
        // and recomposes, stopping at 7, so 11→10→9→8→7 takes at most four extra passes. The text
        // can still overflow at 7.
        var textSize by remember(label) { mutableStateOf(11f) }
        Text(
            label, color = Color.White,
            fontSize = textSize.sp, fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1,
            onTextLayout = { if (it.hasVisualOverflow && textSize > 7f) textSize -= 1f },
        )
    }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) {} },
            title = { Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.size(12.dp).background(q.level.color, CircleShape))
                Text(tr(q.level.title)) } },
            text = { Column(verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start) {
                for (s in q.details) Text(s)
            } },
        )
    }
}
