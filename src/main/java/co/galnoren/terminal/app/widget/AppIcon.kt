/*
 * Shows a vector icon inside a plain tooltip. The content description is used both for
 * accessibility and as the tooltip text, so one string serves both.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
fun AppIcon(
  icon: ImageVector,
  contentDescription: String,
  modifier: Modifier = Modifier
) {
  TooltipBox(
    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
    tooltip = { PlainTooltip { Text(contentDescription) } },
    state = rememberTooltipState(),
  ) {
    // The caller's modifier goes to the Icon, not the TooltipBox, so any size or padding applies
    // to the icon itself.
    Icon(
      icon,
      contentDescription,
      modifier
    )
  }
}
