/*
 * Holds shared Compose helpers: one turns the current layout constraints into a window size class,
 * and one draws a round status dot whose color follows an IndicatorState.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

/**
 * Returns a [WindowSizeClass] with dimensions that are based on the size constraints of the
 * Composable it is being called from.
 */
@Composable
fun BoxWithConstraintsScope.boxWindowSize(): WindowSizeClass {
    val density = LocalDensity.current
    // Uses the scope's maximum constraints, so the class describes the space given to this Box
    // rather than the whole screen.
    val size = DpSize(maxWidth, maxHeight)
    // For example, a 400dp by 800dp box gives a compact width class.
    return WindowSizeClass.calculateFromSize(size)
}

/**
 * Draws a 16dp bordered circle with a 12dp bordered circle inside it, both filled with the same
 * state color.
 */
@Composable
fun ActiveIndicator(state: IndicatorState?) {
    // Determine the fill color based on the indicator state
    val fillColor: Color = when (state) {
        // A null state gets its own color, so an unknown state still draws a dot instead of
        // failing.
        null -> Color(0xFFA1A1AA)
        IndicatorState.ACTIVE -> Color(0xFF007C5C)
        IndicatorState.UNREACHABLE -> Color(0xFFDC2626)
        IndicatorState.IDLE -> Color(0xFFF1C40F)
    }

    // Outer border with specific size and color
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(100))
            .border(2.dp, Color(0xFFE2E8F0), RoundedCornerShape(100))
            .size(16.dp)
            .shadow(1.dp)
            .background(fillColor),
        contentAlignment = Alignment.Center
    ) {
        // Inner fill
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(100))
                .border(2.dp, Color(0xFFE2E8F0), RoundedCornerShape(100))
                .size(12.dp)
                .shadow(1.dp)
                .background(fillColor)
        )
    }
}
