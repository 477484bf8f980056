/*
 * Adds a devices block to a lazy grid: a header row with a connection-test button and an
 * add-device button, then either a placeholder card or one DeviceItem per device whose label or
 * address contains the search keyword. The header is registered first on every call, and the
 * devices are filtered fresh on each call. An empty filter result registers the placeholder and
 * returns early, so no device items follow it. Add, edit and active-toggle actions go back through
 * the caller's callbacks, while the connection test launches TerminalH2H.testDevicesConnection
 * from a coroutine scope held by the header.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import co.galnoren.terminal.app.boxWindowSize
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.add_device
import co.galnoren.terminal.gatewayapp.generated.resources.devices
import co.galnoren.terminal.gatewayapp.generated.resources.no_devices_found_subtitle
import co.galnoren.terminal.gatewayapp.generated.resources.no_devices_found_title
import co.galnoren.terminal.gatewayapp.generated.resources.no_devices_message
import co.galnoren.terminal.gatewayapp.generated.resources.no_devices_yet_title
import co.galnoren.terminal.gatewayapp.generated.resources.refresh
import co.galnoren.terminal.gatewayapp.generated.resources.test_connection
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

/**
 * This is a LazyGridScope extension, not a composable, so it only registers grid items; their
 * content is composed later by the grid. The span lambda is applied to the header and the
 * placeholder card but not to the device items, which keep the grid's default span. The mode value
 * is not read here and is passed unchanged to each DeviceItem.
 */
fun LazyGridScope.devicesSection(
    mode: ConnectionMode,
    keyword: String,
    devices: List<TerminalDevice>,
    isProviderAppAvailable: Boolean = false,
    span: (LazyGridItemSpanScope) -> GridItemSpan,
    onAddDevice: () -> Unit,
    onEditDevice: (TerminalDevice) -> Unit,
    onDeviceActiveChange: (TerminalDevice, Boolean) -> Unit,
) {
    // The header is a single grid item that uses the caller's span.
    item(span = span) {
        BoxWithConstraints {
            val windowSizeClass = boxWindowSize()

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(Res.string.devices),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // rememberCoroutineScope ties the scope to this header's place in the
                    // composition, so a test still running is cancelled when the header leaves
                    // composition.
                    val scope = rememberCoroutineScope()

                    // The click only starts the test and does not read its outcome, so this
                    // section shows no result of its own.
                    OutlinedButton(
                        onClick = { scope.launch { TerminalH2H.testDevicesConnection() } },
                        modifier = Modifier.height(48.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        ),
                        border = BorderStroke(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.surfaceDim
                        ),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = stringResource(Res.string.refresh),
                            modifier = Modifier
                                .size(16.dp)
                        )

                        // WindowWidthSizeClass values are ordered, so this is true for Medium and
                        // Expanded widths. On Compact widths only the icon shows, and its
                        // contentDescription remains the accessible label.
                        if (windowSizeClass.widthSizeClass > WindowWidthSizeClass.Compact) {
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(text = stringResource(Res.string.test_connection))
                        }
                    }

                    // The container colour is transparent so that the brush painted by the
                    // background modifier, clipped to the button's own shape, is what shows. The
                    // gradient is applied before height, so it covers the same 48dp box as the
                    // button.
                    Button(
                        onClick = onAddDevice,
                        contentPadding = PaddingValues(horizontal = 24.dp),
                        modifier = Modifier.background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    BrandColors.xBlue,
                                    BrandColors.xBlue,
                                    BrandColors.xBlue
                                )
                            ),
                            shape = ButtonDefaults.shape
                        ).height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = stringResource(Res.string.add_device),
                            modifier = Modifier
                                .size(16.dp)
                        )

                        // Uses the same width rule as the test button, so both buttons collapse to
                        // icons together.
                        if (windowSizeClass.widthSizeClass > WindowWidthSizeClass.Compact) {
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(text = stringResource(Res.string.add_device))
                        }
                    }
                }
            }
        }
    }

    // The two destructured components of TerminalDevice, named label and address here, are matched
    // case-insensitively, and a match in either one keeps the device. An empty keyword keeps every
    // device, because any string contains the empty string. For example, keyword "PRINT" keeps a
    // device labelled "front printer".
    val filteredDevices = devices.filter { (label, address) ->
        listOf(label, address).any { it.contains(keyword, ignoreCase = true) }
    }

    // This branch covers two cases: a list with no devices at all, and a keyword that matches none
    // of them.
    if (filteredDevices.isEmpty()) {
        item(span = span) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                ),
                elevation = CardDefaults.cardElevation(
                    defaultElevation = 2.dp
                )
            ) {
                // This is true only when the empty result comes from filtering. If devices is
                // empty and keyword is "abc", the value is false, so the "no devices yet" texts
                // and the add button show instead of a search miss.
                val hasAnyFilter = keyword.isNotEmpty() && devices.isNotEmpty()

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Dns,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        text = stringResource(
                            when (hasAnyFilter) {
                                // The title names a search miss when a filter emptied the list,
                                // and an empty device list otherwise.
                                true -> Res.string.no_devices_found_title
                                false -> Res.string.no_devices_yet_title
                            }
                        ),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = when (hasAnyFilter) {
                            // The keyword is passed as the format argument, so the subtitle can
                            // echo what was searched for.
                            true -> stringResource(Res.string.no_devices_found_subtitle, keyword)
                            false -> stringResource(Res.string.no_devices_message)
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center
                    )

                    // The extra add button appears only when there are no devices. After a search
                    // miss, the user has to change the keyword, and the header's add button is
                    // still available.
                    if (!hasAnyFilter) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Button(onClick = onAddDevice) {
                            Icon(
                                imageVector = Icons.Default.Add,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(text = stringResource(Res.string.add_device))
                        }
                    }
                }
            }
        }

        // Returning here stops any further items from being registered after the placeholder card.
        return
    }

    // The items are registered by index with no key, so the grid tracks them by position.
    // Reordering or filtering the list therefore moves the item state with the index, not with the
    // device.
    items(filteredDevices.size) { index ->
        val device = filteredDevices[index]

        // haveIPAddress is the inverse of isProviderAppAvailable. With the default of false, every
        // device shows its IP address.
        DeviceItem(
            mode = mode,
            device = device,
            onEdit = { onEditDevice(device) },
            haveIPAddress = !isProviderAppAvailable,
            onActiveChange = { onDeviceActiveChange(device, it) },
        )
    }
}
