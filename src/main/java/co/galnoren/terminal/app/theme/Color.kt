/*
 * Defines the light and dark Material 3 color schemes that GalnorenTerminalTheme chooses between.
 * Both use the same brand primary, secondary and tertiary colors. They differ in background,
 * surface and tertiary container colors, and any role not passed keeps the library default.
 */
package co.galnoren.terminal.app.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

val LightColorScheme = lightColorScheme(
    primary = BrandColors.xBlue,
    onPrimary = Color.White,
    secondary = BrandColors.xIndigo,
    onSecondary = Color.White,
    tertiary = BrandColors.xEmerald,
    tertiaryContainer = BrandColors.xEmeraldContainer,
    onTertiaryContainer = BrandColors.xEmeraldContent,
    background = Color(0xFFF8FAFF),
    onBackground = Color(0xFF0F172A),
    surface = Color.White,
    onSurface = Color(0xFF0F172A),
    surfaceVariant = BrandColors.xSlateLight,
    onSurfaceVariant = Color(0xFF64748B),
)

/**
 * No surfaceVariant is set here, so it keeps the Material dark default, while onSurfaceVariant is
 * the brand idle grey.
 */
val DarkColorScheme = darkColorScheme(
    primary = BrandColors.xBlue,
    onPrimary = Color.White,
    secondary = BrandColors.xIndigo,
    onSecondary = Color.White,
    tertiary = BrandColors.xEmerald,
    tertiaryContainer = Color(0xFF064E3B),
    onTertiaryContainer = Color(0xFF6EE7B7),
    background = Color(0xFF0F172A),
    onBackground = Color(0xFFF8FAFF),
    surface = Color(0xFF1E293B),
    onSurface = Color(0xFFF8FAFF),
    onSurfaceVariant = BrandColors.xIdle,
)
