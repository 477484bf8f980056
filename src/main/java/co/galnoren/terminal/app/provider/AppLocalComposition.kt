/*
 * Composition locals whose defaults apply when nothing is provided above: a fresh ScaffoldProvider
 * and a yellow primary color.
 */
package co.galnoren.terminal.app.provider

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

val LocalScaffoldProvider = compositionLocalOf { ScaffoldProvider() }
val LocalThemeProvider = compositionLocalOf { ThemeProvider(primaryColor = Color.Yellow) }
