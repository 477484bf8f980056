/*
 * Drives MainActivity's settings screen under Robolectric on a 1280x800dp display: each test
 * clicks and types through ScreenDriver, then reads the result back from the app data store or
 * from the in-memory state it changes. start() initializes TerminalApp and BackendStandIn with the
 * same "test-key", creates the data store and registers the compose-resources context provider
 * before any activity exists. launch() seeds the stored config, test mode and theme before
 * relaunch() starts the activity, because MainActivity reads them when it starts. stop() undoes
 * what a test may leave behind: the open activity, the backend, an added Cashup provider and a
 * chosen theme.
 */
package co.galnoren.terminal.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.navigation.compose.rememberNavController
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.PaymentMethod
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.service.Server
import co.galnoren.terminal.app.storage.AndroidAppDataStore
import co.galnoren.terminal.app.storage.AppDataStoreKey
import co.galnoren.terminal.app.storage.appDataStore
import co.galnoren.terminal.app.theme.Theme
import co.galnoren.terminal.app.theme.ThemeManager
import co.galnoren.terminal.cashup.TerminalCashup
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.TimeoutType
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice
import co.galnoren.terminal.standins.BackendStandIn
import co.galnoren.terminal.standins.CashupAppStandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** The settings screen's jobs, each from its control on MainActivity; every change is read back from the saved config. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SettingsScreenTest {
    /**
     * A getter, so each use asks RuntimeEnvironment again instead of holding an Application across
     * tests.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The driver now running; relaunch() and stop() close it before another starts or the test
     * ends.
     */
    private var screen: ScreenDriver? = null

    @Before
    fun start() {
        // "test-key" here matches the key BackendStandIn is started with and the testApiKey that
        // launch() saves by default.
        TerminalApp.initialize(app, "test-key", TerminalMode.INTEGRATION)
        BackendStandIn.start(apiKey = "test-key")
        AndroidAppDataStore.createDataStore(app)
        // Registers the compose-resources provider by hand so it holds a context before any screen
        // loads resources.
        Robolectric.setupContentProvider(AndroidContextProvider::class.java)
    }

    @After
    fun stop() {
        screen?.close()
        BackendStandIn.stop()
        // printReceiptIsOfferedForCashupOnlyAndTurnsItOff adds TerminalCashup; dropping its entry
        // by provider name keeps later tests from seeing Cashup settings.
        TerminalH2H.terminalOperations.remove(TerminalCashup.terminalProvider.name)
        // Tests that pick a theme leave it set in ThemeManager; clearing it means the next test
        // starts with no theme.
        ThemeManager.theme = null
    }

    /**
     * Takes the current CONFIG value on each call, with "{}" when nothing is stored, so waitFor
     * lambdas poll the latest save instead of a stale copy.
     */
    private fun saved(): SettingsConfig = runBlocking {
        xenJson.decodeFromString(SettingsConfig.serializer(), appDataStore.getString(AppDataStoreKey.CONFIG, "{}").first())
    }

    /** Saves [config] (test mode, no theme chosen) and starts the app on the settings screen. */
    private fun launch(config: SettingsConfig = SettingsConfig(testApiKey = "test-key", connectionMode = ConnectionMode.CLIENT_TO_CLIENT)): ScreenDriver {
        // Blocks until all three writes finish, so the activity started next reads them.
        runBlocking {
            appDataStore.put(AppDataStoreKey.CONFIG, xenJson.encodeToString(SettingsConfig.serializer(), config))
            appDataStore.put(AppDataStoreKey.TEST_MODE, true)
            appDataStore.put(AppDataStoreKey.THEME, "")
        }
        // MainActivity opens on the gateway screen, so the settings gear is clicked only after
        // relaunch() sees that screen.
        return relaunch().also { it.openSettings() }
    }

    /** Ends the running MainActivity, if any, and starts a new one on the gateway screen. */
    private fun relaunch(): ScreenDriver {
        screen?.close()
        // The driver is stored in screen before the wait, so stop() still closes it if the gateway
        // screen never shows.
        return ScreenDriver.launch().also { screen = it }.also { screen -> screen.waitFor("the gateway screen") { screen.texts().any { it == "Client to Client" || it == "Host to Host" } } }
    }

    /** The gear in the gateway header: the topmost button, the only one there with no label. */
    private fun ScreenDriver.openSettings() {
        // A node counts as labelled when it, or any node below it, has text or a content
        // description; an icon-only button has neither.
        fun SemanticsNode.labelled(): Boolean = SemanticsProperties.Text in config || SemanticsProperties.ContentDescription in config || children.any { it.labelled() }
        // minBy picks the button with the smallest top edge and throws when no unlabelled button
        // exists, which fails the test early.
        click(nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Button && !it.labelled() }.minBy { it.boundsInRoot.top })
        // "General" is taken as the sign that the settings screen is showing.
        waitForText("General")
    }

    /**
     * Goes back through the activity's OnBackPressedDispatcher, as the system back key would, then
     * idles so the screen settles first.
     */
    private fun ScreenDriver.back() {
        (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        idle()
    }

    @Test
    fun themeAndConnectionModeAreSavedAndSurviveARestart() {
        val screen = launch(SettingsConfig(testApiKey = "test-key", connectionMode = ConnectionMode.CLIENT_TO_CLIENT, devices = listOf(TerminalDevice("BRI-TID-01", "127.0.0.1"))))
        screen.click("Appearance")
        screen.click("Dark")
        // Clicking the theme sets ThemeManager.theme at once, before anything is saved.
        assertEquals(Theme.DARK, ThemeManager.theme)
        screen.click("Connection Type")
        screen.click("Host to Host")
        // Saves run asynchronously, so each outcome is polled with waitFor instead of being
        // asserted right after the click.
        screen.waitFor("mode saved") { saved().connectionMode == ConnectionMode.HOST_TO_HOST }
        // Host to Host must turn the HTTP Server off and the TerminalH2H service on.
        screen.waitFor("H2H runs instead of the HTTP API") { !Server.serviceState.value && TerminalH2H.isServiceActive.value }
        screen.waitFor("theme saved") { runBlocking { appDataStore.getString(AppDataStoreKey.THEME, "").first() } == "DARK" }

        // Clearing the in-memory theme means the DARK seen after relaunch can only come from the
        // stored THEME value.
        ThemeManager.theme = null
        // "Host to Host" on the gateway screen shows that the saved connection mode was read back
        // at start.
        relaunch().waitForText("Host to Host")
        assertEquals(Theme.DARK, ThemeManager.theme)
    }

    @Test
    fun theAppearanceScreenStartsBelowItsTopBar() {
        val screen = relaunch()
        (screen.activity as ComponentActivity).setContent { AppearanceScreen(rememberNavController()) }
        screen.waitForText("Theme")
        // The first row's top must be at or below the bottom of the "Back" control, so the content
        // is not drawn under the top bar.
        assertTrue(screen.node("Theme").boundsInRoot.top >= screen.node("Back").boundsInRoot.bottom)
    }

    @Test
    fun paymentMethodsComeBackAsWritten() {
        for (method in PaymentMethod.entries) {
            // Each entry is encoded and decoded with xenJson; equality shows that every entry's
            // JSON form decodes back to the same entry.
            assertEquals(method, xenJson.decodeFromString(PaymentMethod.serializer(), xenJson.encodeToString(PaymentMethod.serializer(), method)))
        }
    }

    @Test
    fun printReceiptIsOfferedForCashupOnlyAndTurnsItOff() {
        // Installing the Cashup app and adding TerminalCashup as an H2H provider is what makes the
        // settings list offer "Print Receipt".
        CashupAppStandIn.install(app)
        TerminalH2H.addProvider(TerminalCashup)
        val screen = launch()
        // With Cashup added, "Transaction Timeout" is not offered; cardAndQrTimeoutsAreSaved
        // checks the reverse.
        assertFalse("Transaction Timeout" in screen.texts())
        screen.click("Print Receipt")
        // The click must turn the flag off both in the saved config and in TerminalCashup itself.
        screen.waitFor("receipt printing off and saved") { !saved().printReceipt && !TerminalCashup.printReceipt }
    }

    @Test
    fun cardAndQrTimeoutsAreSaved() {
        val screen = launch()
        assertFalse("Print Receipt" in screen.texts())
        screen.click("Transaction Timeout")
        screen.type("Card Timeout (minutes)", "7")
        screen.type("QR Timeout (minutes)", "12")
        screen.click("Save")
        // The two fields map to TimeoutType.CARD = 7 and TimeoutType.QR = 12 in the saved
        // transactionTimeouts.
        screen.waitFor("timeouts saved") { saved().transactionTimeouts == mapOf(TimeoutType.CARD to 7, TimeoutType.QR to 12) }
    }

    @Test
    fun apiKeysAreSavedAndTheTestKeyIsUsed() {
        val screen = launch()
        // The item may sit below the visible area, so it is scrolled to before the click.
        screen.scrollTo("Manage API Keys")
        screen.click("Manage API Keys")
        screen.type("Test API Key", "new-test-key")
        screen.type("Live API Key", "live-key")
        screen.click("Save")
        // launch() stores TEST_MODE = true, so the key in use must become the new test key, not
        // the live one.
        screen.waitFor("keys saved and in use") { saved().let { it.testApiKey to it.apiKey } == ("new-test-key" to "live-key") && TerminalApp.clientKey == "new-test-key" }
    }

    @Test
    fun aBlankKeyForTheCurrentModeForcesTheKeyDialog() {
        val screen = launch()
        screen.scrollTo("Manage API Keys")
        screen.click("Manage API Keys")
        // Empties the test key while test mode is on, which makes the key for the current mode
        // blank.
        screen.type("Test API Key", "")
        screen.click("Save")
        screen.back()
        // After going back, the key dialog ("API Keys") replaces the settings list, which is why
        // "Manage API Keys" must be gone.
        screen.waitFor("the key dialog") { "API Keys" in screen.texts() && "Manage API Keys" !in screen.texts() }
        // In test mode the dialog asks only for the test key.
        assertFalse("Live API Key" in screen.texts())
        screen.type("Test API Key", "test-key")
        screen.click("Save")
        screen.waitFor("dialog closed, key saved") { "Test API Key" !in screen.texts() && saved().testApiKey == "test-key" && TerminalApp.clientKey == "test-key" }
    }

    @Test
    fun configIsImportedFromAndExportedToThePickedFile() {
        val screen = launch()
        val imported = SettingsConfig(testApiKey = "test-key", connectionMode = ConnectionMode.CLIENT_TO_CLIENT, devices = listOf(TerminalDevice("NTT-TID-09", "127.0.0.1")), printReceipt = false)
        // The config to import is written to a file in the app's cache directory, with one device
        // and printReceipt false.
        val file = File(app.cacheDir, "in.json").apply { writeText(xenJson.encodeToString(SettingsConfig.serializer(), imported)) }
        screen.scrollTo("Import Configuration")
        screen.click("Import Configuration")
        answerPicker(screen, Intent.ACTION_OPEN_DOCUMENT, file)
        screen.waitForText("Configuration Loaded")
        screen.waitFor("imported config saved") { saved().devices.map { it.id } == listOf("NTT-TID-09") && !saved().printReceipt }

        val out = File(app.cacheDir, "out.json")
        // Lets the Robolectric content resolver open an output stream for the out.json file Uri,
        // so the export writes into that file.
        shadowOf(app.contentResolver).registerOutputStream(Uri.fromFile(out), out.outputStream())
        screen.scrollTo("Export Configuration")
        screen.click("Export Configuration")
        answerPicker(screen, Intent.ACTION_CREATE_DOCUMENT, out)
        screen.waitForText("Configuration Exported")
        // Reads the exported file back; its device list must be the imported one.
        assertEquals(listOf("NTT-TID-09"), xenJson.decodeFromString(SettingsConfig.serializer(), out.readText()).devices.map { it.id })
    }

    /** The system document picker: it answers the app's request with [file]. */
    private fun answerPicker(screen: ScreenDriver, action: String, file: File) {
        // Pulls started-for-result intents in order until one has the given action; the sequence
        // ends on null, and first() then throws if the picker was never asked for.
        val request = generateSequence { shadowOf(screen.activity).nextStartedActivityForResult }.first { it.intent.action == action }
        // Hands RESULT_OK with the file's Uri back to the activity, as a picker answering the
        // request would.
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        screen.idle()
    }

    @Test
    fun systemOverlayItemAsksForThePermission() {
        // With overlays not allowed, the item opens a dialog whose "Open Settings" button sends
        // the user to the system permission screen.
        ShadowSettings.setCanDrawOverlays(false)
        val screen = launch()
        screen.click("Use System Overlay")
        screen.click("Open Settings")
        val started = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }
        // The permission screen is asked for this package, as a package: Uri.
        assertEquals("package:${app.packageName}", started.dataString)

        // Granted in the system settings: back in the app the switch shows it.
        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and resuming the activity makes it check the permission again, as on return from
        // the system settings.
        screen.controller.pause().resume()
        screen.waitFor("switch on") { switchOf(screen, "Use System Overlay") == ToggleableState.On }
    }

    /**
     * Returns the toggle state of the switch that ScreenDriver finds near [title], or null when
     * that node has no toggle state.
     */
    private fun switchOf(screen: ScreenDriver, title: String): ToggleableState? =
        screen.switchNear(title).config.getOrNull(SemanticsProperties.ToggleableState)

    @Test
    fun versionShowsAndItsCheckSaysUpToDateOrBringsTheNewerVersion() {
        val screen = launch()
        // The version row shows BuildKonfig.VERSION.
        screen.waitForText(BuildKonfig.VERSION)
        assertFalse("Update available" in screen.texts())
        screen.click("Version")
        screen.waitForLaidOut("You are running the latest version.")
        screen.click("Close")
        screen.waitFor("dialog closed") { "Up to Date" !in screen.laidOutTexts() }
        // The backend is restarted with latestVersion "1.1.0", so the next check finds a newer
        // version.
        BackendStandIn.stop()
        BackendStandIn.start(apiKey = "test-key", latestVersion = "1.1.0")
        screen.click("Version")
        screen.waitForText("Update available")
    }
}
