/*
 * Builds the gateway's main screen: a scaffold holding a status section and a searchable, editable
 * device grid, plus a log panel on the right that can be resized by dragging. Every device change
 * assigns a new list to configState.devices, built with map, filter or plus, and is followed by a
 * snackbar message. Remembered local flags coordinate the dialogs: selectedDevice is set before
 * the add/edit dialog opens and is read again by the delete confirmation. The log panel opens from
 * the status section, closes from its own callback, and is drawn only when the window width class
 * is Expanded.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.pointer.ResizePointerIcon
import co.galnoren.terminal.app.widget.AddEditDeviceDialog
import co.galnoren.terminal.app.widget.AppFooter
import co.galnoren.terminal.app.widget.AppHeader
import co.galnoren.terminal.app.widget.AppVScrollbar
import co.galnoren.terminal.app.widget.devicesSection
import co.galnoren.terminal.app.widget.StatusAndControlsSection
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.device_added_successfully
import co.galnoren.terminal.gatewayapp.generated.resources.device_deleted_successfully
import co.galnoren.terminal.gatewayapp.generated.resources.device_edited_successfully
import co.galnoren.terminal.h2h.data.TerminalDevice

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

/**
 * configState is both read and written here: its devices list is replaced on every add, edit,
 * delete or toggle, and isProviderAppAvailable decides whether the dialog must ask for an IP
 * address.
 */
@Composable
fun GatewayScreen(navController: NavHostController, configState: SettingsConfigManager) {
    // Together with selectedDevice this chooses the dialog mode: a null selectedDevice means add,
    // and a non-null one means edit of that entry.
    var showAddEditDialog by remember { mutableStateOf(false) }
    var selectedDevice by remember { mutableStateOf<TerminalDevice?>(null) }
    // The delete confirmation reads selectedDevice when Delete is pressed, not when the dialog
    // opens.
    var showDeleteDialog by remember { mutableStateOf(false) }

    // One host serves all three success messages; showSnackbar suspends until the message is
    // dismissed, so each call is launched in the remembered scope rather than run inline.
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()

    // The strings are resolved during composition because stringResource is composable and cannot
    // be called from the onSave or onClick lambdas.
    val deviceDeletedMessage = stringResource(Res.string.device_deleted_successfully)
    val deviceAddedMessage = stringResource(Res.string.device_added_successfully)
    val deviceEditedMessage = stringResource(Res.string.device_edited_successfully)

    var showLogPanel by remember { mutableStateOf(false) }

    if (showAddEditDialog) {
        AddEditDeviceDialog(
            device = selectedDevice,
            needIPAddress = !configState.isProviderAppAvailable,
            onDismissRequest = { showAddEditDialog = false },
            onSave = { id, ip ->
                if (selectedDevice != null) {
                    // Every entry equal to selectedDevice is replaced by a new TerminalDevice that
                    // keeps the old active flag. For example, editing B in [A, B] to id X gives
                    // [A, TerminalDevice(X, ip, B.active)].
                    configState.devices = configState.devices.map {
                        if (it == selectedDevice) TerminalDevice(id, ip, it.active) else it
                    }
                    coroutineScope.launch {
                        snackbarHostState.showSnackbar(deviceEditedMessage)
                    }
                } else {
                    // New devices are appended at the end of the list and start active.
                    configState.devices = configState.devices + TerminalDevice(id, ip, true)
                    coroutineScope.launch {
                        snackbarHostState.showSnackbar(deviceAddedMessage)
                    }
                }
                showAddEditDialog = false
            },
            onDeleteRequest = {
                showAddEditDialog = false
                showDeleteDialog = true
            }
        )
    }

    // onDeleteRequest closes the edit dialog without clearing selectedDevice, so confirming here
    // filters out every entry equal to the device that was being edited.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("Delete Profile") },
            text = { Text("Are you sure to delete this device profile?") },
            confirmButton = {
                Button(
                    onClick = {
                        configState.devices = configState.devices.filter { it != selectedDevice }
                        showDeleteDialog = false
                        coroutineScope.launch {
                            snackbarHostState.showSnackbar(deviceDeletedMessage)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer
                    )
                ) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text("Cancel")
                }
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    BoxWithConstraints {
        // This is measured against the outer constraints and decides whether the divider and log
        // panel are drawn at all.
        val isExpandedScreen = boxWindowSize().widthSizeClass == WindowWidthSizeClass.Expanded
        // Width in pixels from onSizeChanged; it stays 0 until the first layout pass, which is why
        // the drag handler checks it before dividing.
        var totalWidth by remember { mutableStateOf(0) }
        // The left panel's weight while the log panel is open; the right panel takes 1 -
        // splitPoint, so the two weights always add up to 1.
        var splitPoint by remember { mutableStateOf(0.5f) } // Default 50/50 split of total width

        var isDragging by remember { mutableStateOf(false) }
        // The header receives the MutableState itself so it can write the query, while
        // devicesSection reads only its value for filtering.
        val searchQueryState = remember { mutableStateOf("") }

        Row(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { size -> totalWidth = size.width },
        ) {
            // Left Panel content
            Box(modifier = Modifier.weight(if (showLogPanel) splitPoint else 1f)) {
                // The Scaffold sits inside the left box, so the header, footer and snackbars stay
                // within the left panel and do not span the log panel.
                Scaffold(
                    topBar = { AppHeader(navController, searchQueryState, configState.isTestMode) },
                    bottomBar = { AppFooter(configState) },
                    snackbarHost = { SnackbarHost(snackbarHostState) },
                ) { paddingValues ->
                    val gridState = rememberLazyGridState()
                    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                        // This size class comes from the left panel's own constraints. With the
                        // log panel open on a wide window, the grid can therefore drop to one
                        // column even though the screen as a whole is Expanded.
                        val widthSizeClass = boxWindowSize().widthSizeClass
                        val columnCount = when (widthSizeClass) {
                            WindowWidthSizeClass.Expanded -> 2
                            else -> 1
                        }

                        LazyVerticalGrid(
                            columns = GridCells.Fixed(columnCount),
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(paddingValues),
                            state = gridState,
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(24.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // The status section spans every column, so it stays full width
                            // whether the grid has one column or two.
                            item(span = { GridItemSpan(columnCount) }) {
                                StatusAndControlsSection(navController, configState) {
                                    showLogPanel = true
                                }
                            }

                            // devicesSection adds its items to this grid scope. Its edit and add
                            // callbacks set selectedDevice before raising showAddEditDialog, so
                            // the dialog always opens in the matching mode.
                            devicesSection(
                                mode = configState.connectionMode,
                                keyword = searchQueryState.value,
                                devices = configState.devices,
                                isProviderAppAvailable = configState.isProviderAppAvailable,
                                span = { GridItemSpan(columnCount) },
                                onAddDevice = {
                                    selectedDevice = null
                                    showAddEditDialog = true
                                },
                                onEditDevice = {
                                    selectedDevice = it
                                    showAddEditDialog = true
                                },
                                onDeviceActiveChange = { device, isActive ->
                                    XLogger.debug("[onDeviceActiveChange] $device $isActive")
                                    configState.devices = configState.devices.map {
                                        // Only the active flag changes, through copy; every other
                                        // field of the matching entries is kept.
                                        if (it == device) it.copy(active = isActive) else it
                                    }
                                }
                            )
                        }

                        // The scrollbar overlays the grid's right edge and shares gridState, so it
                        // follows the grid's scroll position.
                        AppVScrollbar(
                            state = gridState,
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .fillMaxHeight(),
                        )
                    }
                }
            }

            // Divider & Right Panel, only on expanded screens
            if (showLogPanel && isExpandedScreen) {
                // This 8dp strip is the drag handle. pointerInput is keyed on Unit, so the gesture
                // detector is not restarted on recomposition, yet it still reads the current
                // splitPoint and totalWidth through their state delegates.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(8.dp)
                        .pointerHoverIcon(ResizePointerIcon.horizontal)
                        .pointerInput(Unit) {
                            // The pixel drag is turned into a fraction of the row width. For
                            // example, with totalWidth 1000 and a 100px drag to the right, 0.5
                            // becomes 0.6, and the result is clamped to between 0.2 and 0.8.
                            detectDragGestures(
                                onDragStart = { isDragging = true },
                                onDragEnd = { isDragging = false },
                                onDragCancel = { isDragging = false },
                            ) { change, dragAmount ->
                                change.consume()
                                if (totalWidth > 0) {
                                    splitPoint += dragAmount.x / totalWidth
                                    splitPoint = splitPoint.coerceIn(0.2f, 0.8f)
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // While a drag is in progress the divider thickens to 2dp and switches to the
                    // primary color.
                    VerticalDivider(
                        thickness = if (isDragging) 2.dp else 1.dp,
                        color = if (isDragging) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                    )
                }

                Box(modifier = Modifier.weight(1f - splitPoint)) {
                    // The trailing callback sets showLogPanel to false, which removes the divider
                    // and this panel and gives the left panel a weight of 1 again.
                    LogScreenContent(navController, false, configState) {
                        showLogPanel = false
                    }
                }
            }
        }
    }
}
