/*
 * Renders one terminal device as a card whose status label, colors and action controls follow the
 * device's live connection state and the width it is given. DeviceItem collects device.state, maps
 * it together with device.priority and device.active to a status label and a foreground/container
 * color pair, and reuses that pair for the icon tile, the corner dot and the badge. The enable
 * switch and the edit action report through the caller's callbacks. The restart action appears
 * only in HOST_TO_HOST mode and calls TerminalH2H.restart with the device id. Available width
 * decides whether the controls are outlined buttons beside the title, icon buttons beside it, or
 * icon buttons in a separate row below it.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.device
import co.galnoren.terminal.gatewayapp.generated.resources.edit
import co.galnoren.terminal.gatewayapp.generated.resources.edc_ip_label
import co.galnoren.terminal.gatewayapp.generated.resources.restart
import co.galnoren.terminal.gatewayapp.generated.resources.status_connecting
import co.galnoren.terminal.gatewayapp.generated.resources.status_disabled
import co.galnoren.terminal.gatewayapp.generated.resources.status_online
import co.galnoren.terminal.gatewayapp.generated.resources.status_processing
import co.galnoren.terminal.gatewayapp.generated.resources.status_unknown
import co.galnoren.terminal.gatewayapp.generated.resources.status_unreachable
import co.galnoren.terminal.gatewayapp.generated.resources.terminal_id_label
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice

import org.jetbrains.compose.resources.stringResource

/**
 * The switch is controlled: it shows device.active as read during composition, and onActiveChange
 * only receives the requested value. It flips only when a recomposition reads an updated
 * device.active. haveIPAddress decides where the status badge goes and whether the IP line is
 * drawn.
 */
@Composable
fun DeviceItem(
  mode: ConnectionMode,
  device: TerminalDevice,
  onEdit: () -> Unit,
  haveIPAddress: Boolean,
  onActiveChange: (Boolean) -> Unit,
) {
  // BoxWithConstraints exposes maxWidth from the incoming constraints, so the layout choice
  // follows the space given to this item, not the whole screen.
  BoxWithConstraints {
    // Two width bands: isCompact (under 490dp) lies inside isNarrow (under 630dp). At 500dp isNarrow
    // is true and isCompact is false, so the icon-button layout is used. At 700dp both are false,
    // so the switch and outlined buttons are used.
    val isNarrow = maxWidth < 630.dp
    val isCompact = maxWidth < 490.dp
    // collectAsState with no initial value reads the current value of the state flow, and every
    // later emission recomposes this item with the new state.
    val connectionState by device.state.collectAsState()

    // The result destructures as (label, (foreground, container)). The debug log runs whenever
    // this block composes, not only when the state changes.
    val (statusText, statusColors) = key(connectionState) {
      XLogger.debug("[Ping] connectionState $device $connectionState")

      // Priority Int.MAX_VALUE overrides DISCONNECTED and the fallback branch. For example,
      // DISCONNECTED with priority 3 shows the online label in emerald, but with priority
      // Int.MAX_VALUE it shows unreachable in error colors.
      when (connectionState) {
        // CONNECTING uses onBackground at 60% alpha on the background color, and it is the only
        // state that swaps the icon for a spinner.
        ConnectionState.CONNECTING -> stringResource(Res.string.status_connecting) to (MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f) to MaterialTheme.colorScheme.background)
        ConnectionState.CONNECTED -> stringResource(Res.string.status_processing) to (BrandColors.xAmber to BrandColors.xAmberContainer)
        ConnectionState.DISCONNECTED -> {
          if (device.priority == Int.MAX_VALUE) {
            stringResource(Res.string.status_unreachable) to (MaterialTheme.colorScheme.error to MaterialTheme.colorScheme.errorContainer)
          } else {
            stringResource(Res.string.status_online) to (BrandColors.xEmerald to BrandColors.xEmeraldContainer)
          }
        }

        // UNREACHABLE shows unreachable regardless of priority or active.
        ConnectionState.UNREACHABLE -> stringResource(Res.string.status_unreachable) to (MaterialTheme.colorScheme.error to MaterialTheme.colorScheme.errorContainer)
        else -> {
          // Any state not matched above lands here. If priority is not Int.MAX_VALUE,
          // device.active alone chooses unknown or disabled, and both use the same dimmed colors.
          if (device.priority == Int.MAX_VALUE) {
            stringResource(Res.string.status_unreachable) to (MaterialTheme.colorScheme.error to MaterialTheme.colorScheme.errorContainer)
          } else {
            if (device.active) {
              stringResource(Res.string.status_unknown) to (MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f) to MaterialTheme.colorScheme.background)
            } else {
              stringResource(Res.string.status_disabled) to (MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f) to MaterialTheme.colorScheme.background)
            }
          }
        }
      }
    }

    // statusColor tints the icon, spinner, dot and badge text. statusContainerColor fills the icon
    // tile and the badge background.
    val (statusColor, statusContainerColor) = statusColors

    // The card background follows only device.active, so an inactive device is dimmed whatever its
    // connection state.
    Card(
      modifier = Modifier.fillMaxWidth(),
      colors = CardDefaults.cardColors(
        containerColor = if (device.active) {
          MaterialTheme.colorScheme.surface
        } else {
          MaterialTheme.colorScheme.surfaceDim
        },
      ),
      elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
      // IntrinsicSize.Max sizes the column to the largest intrinsic height of its content before
      // measuring it.
      Column(
        modifier = Modifier
          .height(IntrinsicSize.Max)
          .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Top),
        horizontalAlignment = Alignment.Start,
      ) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(16.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Box {
            // The tile's border uses the container color at half alpha, drawn over a background of
            // the same container color.
            Box(
              modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(statusContainerColor)
                .border(
                  width = 1.dp,
                  color = statusContainerColor.copy(alpha = 0.5f),
                  shape = RoundedCornerShape(12.dp),
                ),
              contentAlignment = Alignment.Center,
            ) {
              // Only CONNECTING shows progress; every other state shows the Dns icon tinted with
              // the status color.
              if (connectionState == ConnectionState.CONNECTING) {
                CircularProgressIndicator(
                  modifier = Modifier.size(24.dp),
                  color = statusColor,
                )
              } else {
                Icon(
                  imageVector = Icons.Default.Dns,
                  contentDescription = stringResource(Res.string.device),
                  tint = statusColor,
                )
              }
            }

            // Status dot in the top-right corner of the icon
            Box(
              modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(4.dp, (-4).dp)
                .size(12.dp)
                .clip(CircleShape)
                .background(statusColor)
                .border(2.dp, Color.White, CircleShape),
            )
          }

          // weight(1f) gives this text column all remaining row width, which pushes the trailing
          // controls row to the end.
          Column(modifier = Modifier.weight(1f)) {
            Row(
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Text(
                text = stringResource(Res.string.terminal_id_label, device.id),
                fontWeight = FontWeight.SemiBold,
              )
              // The two haveIPAddress checks place the badge exactly once. With an address it sits
              // beside the id and the IP line is drawn below; without one, the badge takes the IP
              // line's place.
              if (haveIPAddress) {
                InfoBadge(statusText, statusContainerColor, statusColor)
              }
            }

            if (haveIPAddress) {
              Text(
                text = stringResource(Res.string.edc_ip_label, device.ipAddress),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
              )
            } else {
              InfoBadge(statusText, statusContainerColor, statusColor)
            }
          }

          Row(
            modifier = Modifier.height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // At compact widths this trailing row stays empty, and the controls are drawn in the
            // separate row at the bottom of the card instead.
            if (!isCompact) {
              if (isNarrow) {
                // Providing Dp.Unspecified turns off Material's minimum touch-target sizing, so
                // the switch and icon buttons pack tighter than in the wide layout.
                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                  Switch(
                    checked = device.active,
                    onCheckedChange = onActiveChange,
                  )
                  if (mode == ConnectionMode.HOST_TO_HOST) {
                    // Restart is disabled while the device is inactive. It calls
                    // TerminalH2H.restart directly, so no caller callback runs for it.
                    IconButton(
                      onClick = { TerminalH2H.restart(device.id) },
                      enabled = device.active,
                    ) {
                      Icon(Icons.Default.PowerSettingsNew, contentDescription = stringResource(Res.string.restart))
                    }
                  }
                  IconButton(onClick = onEdit) {
                    Icon(Icons.Default.Edit, contentDescription = stringResource(Res.string.edit))
                  }
                }
              } else {
                // In the wide band the default minimum touch-target size still applies, because no
                // CompositionLocalProvider wraps these controls.
                Switch(
                  checked = device.active,
                  onCheckedChange = onActiveChange,
                  modifier = Modifier.height(16.dp),
                )

                if (mode == ConnectionMode.HOST_TO_HOST) {
                  OutlinedButton(
                    onClick = { TerminalH2H.restart(device.id) },
                    enabled = device.active,
                    colors = ButtonDefaults.outlinedButtonColors(
                      contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.surfaceVariant),
                  ) {
                    // The description is null because the Text label beside the icon already names
                    // the action.
                    Icon(Icons.Default.PowerSettingsNew, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(stringResource(Res.string.restart))
                  }
                }

                // Edit stays enabled even when the device is inactive, unlike restart.
                OutlinedButton(
                  onClick = onEdit,
                  colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                  ),
                  border = BorderStroke(1.dp, MaterialTheme.colorScheme.surfaceVariant),
                ) {
                  Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(16.dp))
                  Spacer(modifier = Modifier.width(4.dp))
                  Text(stringResource(Res.string.edit))
                }
              }
            }
          }
        }
        // The compact band moves the controls into a full-width row under the header, aligned to
        // the end, with minimum touch-target sizing turned off as in the narrow band.
        if (isCompact) {
          CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
            Row(
              modifier = Modifier
                .height(IntrinsicSize.Max)
                .fillMaxWidth(),
              horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              // graphicsLayer scales only the drawing to 80%. Layout still reserves the switch's
              // full unscaled size, so the spacing around it does not shrink.
              Switch(
                checked = device.active,
                onCheckedChange = onActiveChange,
                modifier = Modifier.graphicsLayer(scaleX = 0.8f, scaleY = 0.8f),
              )

              // Mode decides whether restart appears at all; with any other mode only the switch
              // and edit are shown.
              if (mode == ConnectionMode.HOST_TO_HOST) {
                IconButton(
                  onClick = { TerminalH2H.restart(device.id) },
                  enabled = device.active,
                ) {
                  Icon(Icons.Default.PowerSettingsNew, contentDescription = stringResource(Res.string.restart))
                }
              }

              // The edit icon carries its own contentDescription here because it has no text label
              // next to it.
              IconButton(onClick = onEdit) {
                Icon(Icons.Default.Edit, contentDescription = stringResource(Res.string.edit))
              }
            }
          }
        }
      }
    }
  }
}
