/*
 * Draws an outlined icon button inside a plain tooltip that shows the label, which is also the
 * icon's content description. The button is enabled only when a click handler is given, and the
 * icon is sized as the button size minus the gap.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * RoundedCornerShape(50) rounds each corner by 50 percent, so on the square button the default
 * shape is a circle.
 */
@Composable
fun AppIconButton(
  icon: ImageVector,
  label: String,
  modifier: Modifier = Modifier,
  size: Dp = 32.dp,
  gap: Dp = 8.dp,
  shape: Shape = RoundedCornerShape(50),
  colors: IconButtonColors = IconButtonDefaults.iconButtonColors(),
  onClick: (() -> Unit)? = null,
) {
  // The outline is a 1 dp stroke in fully transparent white, so the button shows no visible
  // border.
  TooltipBox(
    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
    tooltip = { PlainTooltip { Text(label) } },
    state = rememberTooltipState(),
  ) {
    // Without a click handler the button is shown disabled.
    OutlinedIconButton(
      onClick = onClick ?: {},
      modifier = modifier.size(size),
      enabled = onClick != null,
      shape = shape,
      colors = colors,
      border =
        BorderStroke(
          width = 1.dp,
          color = Color.White.copy(alpha = 0f),
        ),
    ) {
      Box(contentAlignment = Alignment.Center) {
        // With the defaults the icon is 32 - 8 = 24 dp, leaving 4 dp on each side inside the 32 dp
        // button.
        Icon(
          icon,
          label,
          Modifier.size(size - gap),
        )
      }
    }
  }
}
