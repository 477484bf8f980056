/*
 * Brand palette as ARGB hex, all fully opaque. Color.kt draws on it for both color schemes, using
 * the Container and Content variants for tertiary fills and their text.
 */
package co.galnoren.terminal.app.theme

import androidx.compose.ui.graphics.Color

object BrandColors {
    val xBlue = Color(0xFF2D4BF3)
    val xIndigo = Color(0xFF4F46E5)
    val xPink = Color(0xFFEC4899)

    val xEmerald = Color(0xFF10B981)
    val xEmeraldContainer = Color(0xFFD1FAE5)
    val xEmeraldContent = Color(0xFF065F46)
    val xAmber = Color(0xFFF59E0B)
    val xAmberContainer = Color(0xFFFEF3C7)
    val xIdle = Color(0xFF94A3B8)
    val xIdleContainer = Color(0xFFF1F5F9)

    val xSlateLight = Color(0xFFF1F5F9)
}
