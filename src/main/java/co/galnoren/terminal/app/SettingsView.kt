/*
 * Shows the settings screen: a scrolling list of grouped settings and, when one entry is opened, a
 * detail panel chosen by a string tab key. In an expanded-width window the list and detail sit
 * side by side; otherwise the detail replaces the list as its own sub-page. The tab strings
 * "apiKey", "appearance", "connection" and "timeout" are set by the list callbacks and matched
 * again in the detail `when`, so both places must change together. Some list rows depend on the
 * active H2H provider. Config import and export run as coroutines launched from the list.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.provider.LocalScaffoldProvider
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.app.widget.AppVScrollbar
import co.galnoren.terminal.app.widget.InfoBadge
import co.galnoren.terminal.app.widget.SettingsGroup
import co.galnoren.terminal.app.widget.SettingsItem
import co.galnoren.terminal.cashup.TerminalCashup
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.data.response.VersionStatus
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.appearance
import co.galnoren.terminal.gatewayapp.generated.resources.appearance_subtitle
import co.galnoren.terminal.gatewayapp.generated.resources.check_for_updates
import co.galnoren.terminal.gatewayapp.generated.resources.connection_type
import co.galnoren.terminal.gatewayapp.generated.resources.connection_type_subtitle
import co.galnoren.terminal.gatewayapp.generated.resources.data_management
import co.galnoren.terminal.gatewayapp.generated.resources.export_config
import co.galnoren.terminal.gatewayapp.generated.resources.export_config_subtitle
import co.galnoren.terminal.gatewayapp.generated.resources.gateway_ip_address
import co.galnoren.terminal.gatewayapp.generated.resources.general
import co.galnoren.terminal.gatewayapp.generated.resources.import_config
import co.galnoren.terminal.gatewayapp.generated.resources.import_config_subtitle
import co.galnoren.terminal.gatewayapp.generated.resources.manage_api_keys
import co.galnoren.terminal.gatewayapp.generated.resources.manage_api_keys_subtitle
import co.galnoren.terminal.gatewayapp.generated.resources.network
import co.galnoren.terminal.gatewayapp.generated.resources.print_receipt
import co.galnoren.terminal.gatewayapp.generated.resources.print_receipt_subtitle
import co.galnoren.terminal.gatewayapp.generated.resources.security
import co.galnoren.terminal.gatewayapp.generated.resources.transaction_timeout
import co.galnoren.terminal.gatewayapp.generated.resources.transaction_timeout_desc
import co.galnoren.terminal.gatewayapp.generated.resources.update_available_badge
import co.galnoren.terminal.gatewayapp.generated.resources.version
import co.galnoren.terminal.h2h.TerminalH2H

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

/**
 * Holds the selected tab as local state and derives the whole layout from it and the window width
 * class. The list only reports which entry was tapped, and this function decides what to show.
 * `configState` goes only to the list, for import and export. `configManager` goes to both panels.
 */
@Composable
fun SettingsScreen(
    navController: NavController,
    configManager: SettingsConfigManager,
    configState: MutableState<SettingsConfig?>,
    initialTab: String? = null,
    onCheckForUpdate: () -> Unit,
    latestVersionState: LatestVersion?,
) {
    BoxWithConstraints {
        // This is read inside the BoxWithConstraints scope. `expanded` is true only for the
        // Expanded width class, so Compact and Medium windows both get the single-pane layout.
        val window = boxWindowSize()
        val expanded = window.widthSizeClass == WindowWidthSizeClass.Expanded
        // Keyed on `initialTab`: if the caller passes a different value, the selection resets to
        // it. Otherwise the user's choice survives recomposition. Null means no detail is open.
        var selectedTab by remember(initialTab) { mutableStateOf(initialTab) }

        // A two-pane (list + detail) layout is only used for expanded windows. Otherwise the
        // screen is a single pane, and a selected tab navigates IN as its own screen (sub-page):
        // the list is removed from the tree and the detail replaces it.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        IconButton(onClick = {
                            if (selectedTab != null) {
                                // Back closes an open detail before leaving the screen. On a
                                // narrow window this returns to the list; on an expanded one it
                                // hides the right panel. The NavController is popped only when
                                // nothing is selected.
                                selectedTab = null
                            } else {
                                navController.popBackStack()
                            }
                        }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                )
            }
        ) { paddingValues ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // On a narrow window a selected tab becomes its own sub-page, so the list is
                // removed from the tree entirely rather than squeezed or merely scrolled off-screen.
                val showList = expanded || selectedTab == null
                // When both panels show, the weights 1f and 1.5f split the width 2:3. For example,
                // about 1000dp of free width gives roughly 400dp for the list and 600dp for the
                // detail. With no selection the list takes the full width instead.
                if (showList) {
                    // Left panel: Settings List (Groups)
                    Box(modifier = if (selectedTab != null) Modifier.weight(1f) else Modifier.fillMaxWidth()) {
                        SettingsList(
                            selectedSetting = selectedTab,
                            configManager = configManager,
                            configState = configState,
                            onShowApiKey = { selectedTab = "apiKey" },
                            onShowAppearance = { selectedTab = "appearance" },
                            onShowConnection = { selectedTab = "connection" },
                            onShowTimeout = { selectedTab = "timeout" },
                            onCheckForUpdate = onCheckForUpdate,
                            latestVersionState = latestVersionState
                        )
                    }
                }

                // On a narrow window `showList` is false here, so the 1.5f-weighted detail box is
                // the only child of the Row and fills all of it.
                if (selectedTab != null) {
                    if (expanded) {
                        // The divider only separates two panes, so it is drawn just in the
                        // expanded layout where the list is still beside the detail.
                        VerticalDivider(modifier = Modifier.fillMaxHeight())
                    }

                    // Right panel: Detail Content
                    Box(modifier = Modifier.weight(1.5f)) {
                        // There is no `else` branch, so an unrecognised tab string leaves an empty
                        // panel that the back button can still clear. Only the API key and timeout
                        // screens receive an `onSave` that clears the selection. Connection and
                        // appearance stay open until back is pressed.
                        when (selectedTab) {
                            "apiKey" -> ApiKeyContent(
                                configState = configManager,
                                onSave = { selectedTab = null })

                            "timeout" -> TimeoutContent(
                                configState = configManager,
                                onSave = { selectedTab = null }
                            )

                            "connection" -> ConnectionContent(configManager)
                            "appearance" -> AppearanceContent()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders four setting groups in one LazyColumn, with a vertical scrollbar drawn over it. Entries
 * that open a detail only call their callback, and `selectedSetting` highlights the matching row.
 * The receipt switch and the import and export rows act directly, without going through the
 * parent's selection.
 */
@Composable
private fun SettingsList(
    selectedSetting: String?,
    configManager: SettingsConfigManager,
    configState: MutableState<SettingsConfig?>,
    onShowApiKey: () -> Unit,
    onShowAppearance: () -> Unit,
    onShowConnection: () -> Unit,
    onShowTimeout: () -> Unit,
    onCheckForUpdate: () -> Unit,
    latestVersionState: LatestVersion?
) {
    // Read on each composition and compared below. The print-receipt row appears only when this is
    // TerminalCashup, and the timeout row only when it is null.
    val provider = TerminalH2H.providerWithAppLauncher

    // The Box lets the scrollbar overlay the list's end edge, and both use the same `listState`.
    Box(Modifier.fillMaxSize()) {
        val listState = rememberLazyListState()
        // The 16dp padding at the top and bottom keeps the first and last groups off the edges.
        // The 16dp spacing separates the groups, because each group is a single lazy item.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(top = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // General - Appearance & Cashup Print
            item {
                // The whole group is one lazy item, so it composes and leaves composition as a
                // unit.
                SettingsGroup(stringResource(Res.string.general)) {
                    SettingsItem(
                        icon = Icons.Default.Palette,
                        title = stringResource(Res.string.appearance),
                        subtitle = stringResource(Res.string.appearance_subtitle),
                        isSelected = selectedSetting == "appearance",
                        onClick = onShowAppearance
                    ) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                    SystemOverlaySettingsItem()
                    // When the provider is anything else, including null, the row is left out of
                    // the group entirely.
                    if (provider == TerminalCashup) {
                        // Tapping the row flips the same `printReceipt` property the Switch shows
                        // and sets, so both controls write to `configManager`.
                        SettingsItem(
                            icon = Icons.Default.Print,
                            title = stringResource(Res.string.print_receipt),
                            subtitle = stringResource(Res.string.print_receipt_subtitle),
                            onClick = { configManager.printReceipt = !configManager.printReceipt }
                        ) {
                            Switch(
                                checked = configManager.printReceipt,
                                onCheckedChange = { configManager.printReceipt = it }
                            )
                        }
                    }
                    // The subtitle is the build's own version. A tap only calls
                    // `onCheckForUpdate`, and any result comes back through `latestVersionState`
                    // from the caller.
                    SettingsItem(
                        icon = Icons.Default.Info,
                        title = stringResource(Res.string.version),
                        subtitle = BuildKonfig.VERSION,
                        onClick = onCheckForUpdate
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The badge shows for both UPDATE_AVAILABLE and FORCE_UPDATE. When
                            // `latestVersionState` is null, the safe call yields null, which
                            // matches neither, so no badge is drawn.
                            if (latestVersionState?.status == VersionStatus.UPDATE_AVAILABLE || latestVersionState?.status == VersionStatus.FORCE_UPDATE) {
                                InfoBadge(
                                    text = stringResource(Res.string.update_available_badge),
                                    containerColor = BrandColors.xAmberContainer,
                                    contentColor = BrandColors.xAmber
                                )
                                // The spacer is added only alongside the badge, so without it the
                                // sync icon sits alone at the row's end.
                                Spacer(Modifier.width(8.dp))
                            }
                            Icon(
                                imageVector = Icons.Default.Sync,
                                contentDescription = stringResource(Res.string.check_for_updates)
                            )
                        }
                    }
                }
            }

            // Network
            item {
                SettingsGroup(stringResource(Res.string.network)) {
                    SettingsItem(
                        icon = Icons.Default.SwapHoriz,
                        title = stringResource(Res.string.connection_type),
                        subtitle = stringResource(Res.string.connection_type_subtitle),
                        isSelected = selectedSetting == "connection",
                        onClick = onShowConnection
                    ) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                    // This row has no `onClick` and no trailing content. It only displays the
                    // address held by `configManager`.
                    SettingsItem(
                        icon = Icons.Default.Wifi,
                        title = stringResource(Res.string.gateway_ip_address),
                        subtitle = configManager.ipAddress,
                    )
                    // The timeout entry is offered only when there is no provider.
                    if (provider == null) {
                        SettingsItem(
                            icon = Icons.Default.Timer,
                            title = stringResource(Res.string.transaction_timeout),
                            subtitle = stringResource(Res.string.transaction_timeout_desc),
                            isSelected = selectedSetting == "timeout",
                            onClick = onShowTimeout
                        ) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                        }
                    }
                }
            }

            // Security
            item {
                SettingsGroup(stringResource(Res.string.security)) {
                    SettingsItem(
                        icon = Icons.Default.VpnKey,
                        title = stringResource(Res.string.manage_api_keys),
                        subtitle = stringResource(Res.string.manage_api_keys_subtitle),
                        isSelected = selectedSetting == "apiKey",
                        onClick = onShowApiKey
                    ) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                }
            }

            // Data Management
            item {
                // The scope belongs to this lazy item's place in composition. If the item leaves
                // composition, for example when scrolled far away, any import or export it
                // launched is cancelled with it.
                val scope = rememberCoroutineScope()
                // Read here during composition, because a composition local cannot be read from
                // inside the click lambda or the coroutine.
                val scaffoldProvider = LocalScaffoldProvider.current

                SettingsGroup(stringResource(Res.string.data_management)) {
                    SettingsItem(
                        icon = Icons.Default.Download,
                        title = stringResource(Res.string.import_config),
                        subtitle = stringResource(Res.string.import_config_subtitle),
                        onClick = {
                            scope.launch {
                                // The suspending import runs in `scope`, so the click handler
                                // returns at once. It gets the same MutableState the screen's
                                // caller passed in.
                                runImportConfig(scaffoldProvider, configState)
                            }
                        }
                    ) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                    SettingsItem(
                        icon = Icons.Default.Upload,
                        title = stringResource(Res.string.export_config),
                        subtitle = stringResource(Res.string.export_config_subtitle),
                        onClick = {
                            scope.launch {
                                // The export runs in the same scope and receives the same shared
                                // config state as the import.
                                runExportConfig(scaffoldProvider, configState)
                            }
                        }
                    ) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                }
            }
        }
        // Placed after the LazyColumn so it draws on top. It is aligned to the centre of the end
        // edge and stretched to full height.
        AppVScrollbar(listState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}
