/*
 * Shows a modal dialog for either creating a terminal device or editing an existing one, chosen by
 * whether a device is passed in. The ID and IP text is held in local Compose state seeded from
 * that device, and the confirm button hands the current values to onSave. Cancel and outside taps
 * go to onDismissRequest, while delete goes to onDeleteRequest. The window width class picks
 * between short and long button labels, and needIPAddress decides both whether the IP field is
 * shown and whether it must be filled in.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.app.windowSizeClass
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.add_device
import co.galnoren.terminal.gatewayapp.generated.resources.cancel
import co.galnoren.terminal.gatewayapp.generated.resources.delete
import co.galnoren.terminal.gatewayapp.generated.resources.delete_device
import co.galnoren.terminal.gatewayapp.generated.resources.device_id
import co.galnoren.terminal.gatewayapp.generated.resources.edit_device
import co.galnoren.terminal.gatewayapp.generated.resources.ip_address
import co.galnoren.terminal.gatewayapp.generated.resources.ip_address_hint
import co.galnoren.terminal.gatewayapp.generated.resources.save
import co.galnoren.terminal.gatewayapp.generated.resources.save_changes
import co.galnoren.terminal.h2h.data.TerminalDevice
import org.jetbrains.compose.resources.stringResource

@Composable
fun AddEditDeviceDialog(
    device: TerminalDevice?,
    needIPAddress: Boolean = true,
    onDismissRequest: () -> Unit,
    onSave: (id: String, ipAddress: String) -> Unit,
    onDeleteRequest: () -> Unit,
) {
    // A non-null device switches the title, the confirm label and the presence of the delete
    // button to their edit variants.
    val isEditing = device != null

    // remember has no key, so both fields take the device values only on first composition.
    // Passing a different device later leaves the typed text as it is.
    var deviceId by remember { mutableStateOf(device?.id.orEmpty()) }
    var ipAddress by remember { mutableStateOf(device?.ipAddress.orEmpty()) }
    val windowSizeClass = windowSizeClass()
    // Only the Compact width class picks the shorter labels; Medium and Expanded keep the longer
    // ones.
    val isCompact = windowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact

    val containerColor = MaterialTheme.colorScheme.surface

    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Delete is offered only when editing, since a new device has nothing to remove
                // yet.
                if (isEditing) {
                    TextButton(
                        onClick = onDeleteRequest,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        Text(
                            stringResource(
                                if (isCompact) {
                                    Res.string.delete
                                } else {
                                    Res.string.delete_device
                                }
                            )
                        )
                    }
                }

                TextButton(onClick = onDismissRequest) {
                    Text(stringResource(Res.string.cancel))
                }

                // The IP address only counts when the dialog asks for it.
                val isEnabled = deviceId.isNotBlank() && (ipAddress.isNotBlank() || !needIPAddress)
                // Keyed on onSave, so the lambda is rebuilt only when the callback changes. It
                // still sends the latest text, because the delegated locals read their state at
                // click time. When needIPAddress is false the IP value is still sent: the device's
                // existing address, or an empty string for a new device.
                val onConfirm = remember(onSave) { { onSave(deviceId, ipAddress) } }

                // With needIPAddress true, an ID of "  " or an empty IP keeps this disabled. With
                // needIPAddress false, ID "T1" and IP "" enable it.
                Button(
                    onClick = onConfirm,
                    colors = ButtonDefaults.buttonColors(containerColor = BrandColors.xBlue),
                    enabled = isEnabled,
                ) {
                    Text(
                        stringResource(
                            if (isEditing) {
                                // Edit mode uses "save" on compact widths and "save_changes"
                                // otherwise, matching the delete label's short and long forms.
                                if (isCompact) {
                                    Res.string.save
                                } else {
                                    Res.string.save_changes
                                }
                            } else {
                                // Add mode reuses the add_device string that also serves as the
                                // dialog title.
                                Res.string.add_device
                            }
                        )
                    )
                }
            }
        },
        title = {
            val titleText = stringResource(if (isEditing) Res.string.edit_device else Res.string.add_device)
            Text(
                text = titleText,
                fontWeight = FontWeight.SemiBold
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                CustomTextField(
                    value = deviceId,
                    onValueChange = { deviceId = it },
                    label = stringResource(Res.string.device_id),
                    leadingIcon = Icons.Default.Devices,
                )

                // Hiding the field does not clear ipAddress, so a value seeded from the device
                // survives and is still passed to onSave.
                if (needIPAddress) {
                    IpAddressInput(
                        value = ipAddress,
                        onValueChange = { ipAddress = it },
                        label = stringResource(Res.string.ip_address),
                        leadingIcon = Icons.Default.Link,
                    ) {
                        // The hint is supplied to IpAddressInput as its trailing content lambda.
                        Text(stringResource(Res.string.ip_address_hint))
                    }
                }
            }
        },
        containerColor = containerColor,
    )
}
