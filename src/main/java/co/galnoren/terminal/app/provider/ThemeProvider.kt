/*
 * Holds the primary color that LocalThemeProvider hands to composables.
 */
package co.galnoren.terminal.app.provider

import androidx.compose.ui.graphics.Color

class ThemeProvider(val primaryColor: Color)
