/*
 * Loads the stored settings, test mode and theme from the app data store and mirrors them into one
 * SettingsConfigManager. It keeps the host-to-host TerminalH2H service and the client-to-client
 * Server in step with the connection mode and the API key for the current mode. Changes flow both
 * ways: new stored config is copied into the manager, and manager edits rebuild config through
 * onChanged. While config is still null a loading screen is shown; after that a navigation host
 * serves the gateway, settings, API-key dialog, appearance, connection and log routes.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.dialog
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.savedstate.read
import co.galnoren.terminal.app.composable.getBooleanState
import co.galnoren.terminal.app.composable.getDataState
import co.galnoren.terminal.app.composable.getStringState
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.provider.LocalScaffoldProvider
import co.galnoren.terminal.app.provider.ScaffoldProvider
import co.galnoren.terminal.app.service.Server
import co.galnoren.terminal.app.storage.AppDataStoreKey
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.app.theme.Theme
import co.galnoren.terminal.app.theme.ThemeManager
import co.galnoren.terminal.app.theme.GalnorenTerminalTheme
import co.galnoren.terminal.app.util.BinaryDownloadHandlerInterface
import co.galnoren.terminal.app.util.registerDevices
import co.galnoren.terminal.app.util.transformDevices
import co.galnoren.terminal.app.widget.CheckVersion
import co.galnoren.terminal.app.widget.LoadingScreen
import co.galnoren.terminal.app.widget.initializeApiKey
import co.galnoren.terminal.cashup.utils.setPrintReceiptEnabled
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.di.getDeviceIPAddress
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.test_mode_banner
import co.galnoren.terminal.h2h.TerminalH2H
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Runs on the IO dispatcher with a SupervisorJob, so a failing child does not cancel its siblings;
 * it is not bound to any composition's lifetime.
 */
val applicationScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

/**
 * The content slot defaults to a no-op and is invoked inside the Scaffold body with the shared
 * scaffold provider, the config state and the update-check callback.
 */
@Composable
fun GalnorenTerminalGateway(
    binaryDownloadHandler: BinaryDownloadHandlerInterface,
    content: @Composable (scaffoldProvider: ScaffoldProvider, config: MutableState<SettingsConfig?>, checkForUpdates: () -> Unit) -> Unit = {_,_,_ ->  }
) {
    // Runs on every recomposition, ahead of the data-store-backed state reads below.
    initializeDataStore()
    // Keyless remember, so this runs only on the first composition; autostart stays off until
    // restartService enables it for HOST_TO_HOST.
    remember { TerminalH2H.autoStartService = false }
    val initApiKey = initializeApiKey()
    // Its value stays null until the stored config has loaded, which is what switches the screen
    // from the loading view to the NavHost.
    val configState = getDataState<SettingsConfig>(
        dataKey = AppDataStoreKey.CONFIG,
        autoSaved = true,
        transform = { it.transformDevices() }
    )
    var config by configState


    val isTestModeState = getBooleanState(AppDataStoreKey.TEST_MODE, autoSaved = true)


    val themeState = getStringState(
        AppDataStoreKey.THEME,
        autoSaved = true,
        onValueChange = { theme ->
            XLogger.debug("[Theme] $theme")
            try {
                // A stored name that matches no Theme constant makes valueOf throw, and the catch
                // leaves the current theme unchanged.
                ThemeManager.theme = Theme.valueOf(theme)
            } catch (err: Exception) {
                //skip
            }
        }
    )

    // The reverse direction: a theme set elsewhere on ThemeManager is written back as its enum
    // name; a null theme leaves the stored string as it is.
    LaunchedEffect(ThemeManager.theme) {
        ThemeManager.theme?.let {
            themeState.value = it.name
        }
    }


    // Created once per composition; onChanged rebuilds a SettingsConfig from the manager's fields
    // and assigns config, which re-triggers the effect below.
    val configManager = remember {
        SettingsConfigManager(
            onChanged = {
                config = SettingsConfig(
                    apiKey = it.apiKey,
                    testApiKey = it.testApiKey,
                    transactionTimeouts = it.transactionTimeouts,
                    connectionMode = it.connectionMode,
                    clientToClient = it.clientToClient,
                    devices = it.devices,
                    printReceipt = it.printReceipt
                )
            },
            onTestModeChanged = {
                isTestModeState.value = it
            }
        ).also {
            // Read once when the manager is built, not on later recompositions.
            it.isProviderAppAvailable = TerminalH2H.isProviderAppAvailable
        }
    }

    // Re-runs on each new config value; if getDeviceIPAddress returns null, the previous ipAddress
    // is kept.
    LaunchedEffect(config) {
        config?.let {
            XLogger.debug("[Config] $config")
            configManager.copy(it)
        }

        getDeviceIPAddress()?.let {
            configManager.ipAddress = it
        }
    }

    // Runs during composition whenever the stored test mode changes
    remember(isTestModeState.value) {
        // A null value means the test-mode flag has not loaded yet, so nothing is changed.
        isTestModeState.value?.also { isTestMode ->
            configManager.isTestMode = isTestMode

            // Only for HOST_TO_HOST: the service stops when the key for the selected mode is
            // blank, e.g. switching to test mode with an empty testApiKey; the gateway route then
            // opens the API-key dialog.
            if (config != null && config?.connectionMode == ConnectionMode.HOST_TO_HOST) {
                if (isTestMode && config?.testApiKey.isNullOrBlank()) {
                    TerminalH2H.stop()
                } else if (!isTestMode && config?.apiKey.isNullOrBlank()) {
                    TerminalH2H.stop()
                }
            }
        }
    }

    // Forwards the flag only when it changes and is non-null.
    remember(config?.printReceipt) {
        config?.printReceipt?.also {
            TerminalH2H.setPrintReceiptEnabled(it)
        }
    }

    val coroutineScope = rememberCoroutineScope()

    // Ref holds the flag across recompositions without triggering a new one.
    val isRegisterDevicesInitialized = remember { Ref<Boolean>() }

    val activeDevices = config?.devices?.filter{ it.active }
    // Keyed on the active-device list, so registration reruns only when that list changes; it is
    // given all devices, and the connection mode read here is the one current at that moment.
    val registerDevicesMemo = remember(activeDevices) {
        config?.devices?.let { registerDevices(it, config?.connectionMode == ConnectionMode.HOST_TO_HOST) }
    }

    LaunchedEffect(registerDevicesMemo) {

        // Connections are tested only after registration has produced a result for a loaded
        // config.
        if (config != null && registerDevicesMemo != null) {
            XLogger.debug("Register Devices")
            TerminalH2H.testDevicesConnection()
            isRegisterDevicesInitialized.value = true
        }
    }

    // These Refs remember the test mode and config seen by the previous run of the effect below,
    // for comparison without recomposing.
    val isInitializeApiKeyOrServiceInitialized = remember { Ref<Boolean>() }
    val isTestMode = remember { Ref<Boolean>() }
    val configRef = remember { Ref<SettingsConfig>() }




    // Re-runs whenever the test mode, either API key or the connection mode changes.
    DisposableEffect(configManager.isTestMode, configManager.apiKey, configManager.testApiKey, config?.connectionMode, configManager.connectionMode) {
        var job: Job? = null

        config?.let { currentConfig ->
            if (configManager.isTestMode) {
                // Initializes with the integration key in test mode, otherwise with the live key.
                initApiKey(configManager.testApiKey, TerminalMode.INTEGRATION)
            } else {
                initApiKey(configManager.apiKey, TerminalMode.LIVE)
            }

            val previousConfig = configRef.value
            val newIsTestMode = configManager.isTestMode
            val isSameTestMode = isTestMode.value == newIsTestMode
            // On the first run the Refs are empty: isTestMode.value is null, so isSameTestMode is
            // false and a restart follows.
            val sameApiKey = if (newIsTestMode) {
                (previousConfig?.testApiKey == configManager.testApiKey)
            } else {
                (previousConfig?.apiKey == configManager.apiKey)
            }

            // The Refs are updated only after the comparison, so the next run compares against
            // this one.
            configRef.value = currentConfig
            isTestMode.value = newIsTestMode

            XLogger.debug("connectionMode: ${currentConfig.connectionMode}")
            // Any mode other than the two handled counts as not running.
            val isAlreadyRunning = when (config?.connectionMode) {
                ConnectionMode.CLIENT_TO_CLIENT -> Server.serviceState.value
                ConnectionMode.HOST_TO_HOST -> TerminalH2H.isServiceActive.value
                else -> false
            }

            // Restarts when the service for the mode is down, or when the test mode or its key
            // differs; e.g. H2H already running with the same mode and key skips the restart.
            if (!isAlreadyRunning || !(isSameTestMode && sameApiKey)) {
                job = restartService(coroutineScope, configManager)
            }
            isInitializeApiKeyOrServiceInitialized.value = true
        }

        onDispose {
            // Cancels only the coroutine returned by restartService when the keys change or the
            // composable leaves.
            job?.cancel()
        }
    }


    val scaffoldProvider = remember { ScaffoldProvider() }

    val navController = rememberNavController()

    GalnorenTerminalTheme {

        val showUpdateDialog = remember { mutableStateOf(false) }
        val latestVersionState = remember { mutableStateOf<LatestVersion?>(null) }
        val latestVersion by latestVersionState

        // Remembered once so every caller gets the same callback; each call launches a fetch in
        // the composition's coroutine scope.
        val checkForUpdates = remember<() -> Unit> {
            {
                coroutineScope.launch {
                    fetchLatestVersion(showUpdateDialog, latestVersionState)
                }
            }
        }

        // Runs once when this themed content first enters composition.
        LaunchedEffect(Unit) {
            initializeAndCheck(initApiKey, checkForUpdates)
        }


        CheckVersion(
            showUpdateDialog = showUpdateDialog,
            latestVersionState = latestVersion,
            handler = binaryDownloadHandler
        )
        val isConfigNull = configState.value == null


        CompositionLocalProvider(LocalScaffoldProvider provides scaffoldProvider) {
            Scaffold(
                topBar = {
                    if (configManager.isTestMode) {
                        // Bottom padding sits outside the amber background, while the top
                        // safe-drawing inset is applied inside it, so the colour extends behind
                        // the status bar.
                        val modifier = Modifier.padding(bottom = 4.dp).background(BrandColors.xAmber).fillMaxWidth().padding(top = WindowInsets.safeDrawing.asPaddingValues().calculateTopPadding())
                        Box(
                            modifier = modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = stringResource(Res.string.test_mode_banner),
                                style = MaterialTheme.typography.bodyMedium,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                },
                snackbarHost = {
                    SnackbarHost(hostState = scaffoldProvider.state)
                }
            ) { padding ->

                if (isConfigNull) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        LoadingScreen()
                    }
                } else {
                    // Removes the status-bar inset from the scaffold's top padding so it is not
                    // applied twice, clamped at zero; e.g. 64dp padding with a 24dp status bar
                    // leaves 40dp.
                    NavHost(navController = navController, startDestination = "gateway", modifier = Modifier.padding(
                        top = (padding.calculateTopPadding() - WindowInsets.statusBars.asPaddingValues().calculateTopPadding()).coerceAtLeast(0.dp)
                    )) {
                        composable("gateway") {
                            GatewayScreen(
                                navController = navController,
                                configState = configManager
                            )

                            // Re-checked whenever the stored test mode changes while this route is
                            // shown; e.g. true with a blank testApiKey navigates to
                            // "apiKey?testMode=true".
                            remember(isTestModeState.value) {
                                isTestModeState.value?.let { testModeState ->
                                    XLogger.debug("[isTestModeState] $testModeState ${config?.apiKey} ${config?.testApiKey}")
                                    if (testModeState && config?.testApiKey.isNullOrBlank()) {
                                        navController.navigate("apiKey?testMode=$testModeState")
                                    } else if (!testModeState && config?.apiKey.isNullOrBlank()) {
                                        navController.navigate("apiKey?testMode=$testModeState")
                                    }
                                }
                            }

                        }

                        composable(
                            route = "settings?tab={tab}", // The '?' means it's an optional query parameter
                            arguments = listOf(
                                navArgument("tab") {
                                    // Absent tab yields null, and SettingsScreen receives that
                                    // null as its initialTab.
                                    type = NavType.StringType
                                    nullable = true
                                }
                            )
                        ) { backStackEntry ->
                            SettingsScreen(
                                navController = navController,
                                configManager = configManager,
                                configState = configState,
                                initialTab = backStackEntry.arguments?.read { getStringOrNull("tab") },
                                onCheckForUpdate = {
                                    coroutineScope.launch { fetchLatestVersion(showUpdateDialog, latestVersionState, showUpToDate = true) }
                                },
                                latestVersionState = latestVersion
                            )
                        }

                        dialog(
                            route = "apiKey?testMode={testMode}", // The '?' means it's an optional query parameter
                            arguments = listOf(
                                navArgument("testMode") {
                                    // Passed as a string and parsed with toBooleanStrictOrNull, so
                                    // only "true" or "false" give a value and anything else gives
                                    // null.
                                    type = NavType.StringType
                                    nullable = true
                                }
                            )
                        ) { backStackEntry ->
                            ApiKeyScreen(
                                navController = navController,
                                configState = configManager,
                                isTestMode = backStackEntry.arguments?.read { getStringOrNull("testMode") }?.toBooleanStrictOrNull()
                            )
                        }

                        composable("appearance") {
                            AppearanceScreen(
                                navController = navController
                            )
                        }

                        composable("connection") {
                            ConnectionScreen(
                                navController = navController,
                                config = configManager
                            )
                        }

                        composable("logs") {
                            LogScreen(
                                navController = navController,
                                settingsConfigManager = configManager
                            )
                        }
                    }
                }

                // Called on both the loading and loaded branches, after the screen content.
                content(scaffoldProvider, configState, checkForUpdates)
            }
        }
    }
}

/**
 * Switches between the two transports: one is started and the other stopped, and the returned Job
 * covers only the Server coroutine.
 */
fun restartService(scope: CoroutineScope, settingsConfig: SettingsConfigManager): Job {
    return if (settingsConfig.connectionMode == ConnectionMode.HOST_TO_HOST) {
        TerminalH2H.autoStartService = true
        // Server.stop runs asynchronously while TerminalH2H.restart is called straight away, so
        // the two are not ordered relative to each other.
        val job = scope.launch {
            Server.stop()
        }
        TerminalH2H.restart()
        return job
    } else {
        // Autostart is turned off before stopping H2H, and the Server restart runs in the given
        // scope.
        TerminalH2H.autoStartService = false
        TerminalH2H.stop()
        scope.launch {
            Server.restart()
        }
    }
}
