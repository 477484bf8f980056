/*
 * Shows one SnackbarData as a Material 3 Snackbar with black background, white text and the
 * theme's primary colour for the action by default. The message and the optional action label both
 * come from the data's visuals.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

@Composable
fun XenSnackbar(
  data: SnackbarData,
  modifier: Modifier = Modifier,
  actionOnNewLine: Boolean = false,
  shape: Shape = MaterialTheme.shapes.small,
  backgroundColor: Color = Color.Black,
  contentColor: Color = Color.White,
  actionColor: Color = MaterialTheme.colorScheme.primary
) {
  // The caller's modifier gets 12dp of padding added to it. The action slot is null when the
  // visuals have no action label, so no button appears.
  Snackbar(
    modifier = modifier.padding(12.dp),
    action = data.visuals.actionLabel?.let { actionLabel ->
      {
        // Clicking calls performAction, so the host's pending showSnackbar call returns
        // ActionPerformed.
        TextButton(
          onClick = { data.performAction() },
          colors = ButtonDefaults.textButtonColors(contentColor = actionColor)
        ) {
          Text(actionLabel, color = actionColor)
        }
      }
    },
    actionOnNewLine = actionOnNewLine, shape = shape, containerColor = backgroundColor,
    contentColor = contentColor,
    content = { Text(text = data.visuals.message, color = contentColor) }
  )
}
