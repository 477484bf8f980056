package co.galnoren.terminal.app

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.state.ToggleableState
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.formatter.ZeroPaddedIpAddressVisualTransformation
import co.galnoren.terminal.app.service.Server
import co.galnoren.terminal.app.storage.AppDataStoreKey
import co.galnoren.terminal.app.storage.appDataStore
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.app.theme.LightColorScheme
import co.galnoren.terminal.app.widget.DeviceErrorFilterFlow
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice
import co.galnoren.terminal.standins.BackendStandIn
import co.galnoren.terminal.standins.BriTerminalStandIn
import co.galnoren.terminal.standins.NttTerminalStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The gateway screen's devices and service controls, driven from their controls on the started app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class GatewayScreenTest {
    /**
     * Created here but started only by the tests that need a reachable terminal; stop runs on both
     * regardless.
     */
    private val bri = BriTerminalStandIn()
    private val ntt = NttTerminalStandIn()
    /**
     * Kept so stop can close whichever screen a test opened, including one opened without launch.
     */
    private var screen: ScreenDriver? = null

    @After
    fun stop() {
        screen?.close()
        BackendStandIn.stop()
        bri.stop()
        ntt.stop()
    }

    private fun launch(vararg devices: TerminalDevice, mode: ConnectionMode = ConnectionMode.CLIENT_TO_CLIENT, backendKey: String = "test-key"): ScreenDriver {
        BackendStandIn.start(apiKey = backendKey)
        val config = SettingsConfig(apiKey = "live-key", testApiKey = "test-key", connectionMode = mode, devices = devices.toList())
        return ScreenDriver.launch(config).also { screen = it }.apply { waitForText(if (mode == ConnectionMode.CLIENT_TO_CLIENT) "Server running" else "Service running") }
    }

    /**
     * Takes the first value of the stored CONFIG entry and decodes it as SettingsConfig, blocking
     * the test thread.
     */
    private fun savedConfig() = runBlocking { xenJson.decodeFromString(SettingsConfig.serializer(), appDataStore.getString(AppDataStoreKey.CONFIG, "").first()) }

    private fun ScreenDriver.fillDevice(id: String, vararg ip: String) {
        type("Terminal ID", id)
        // The last four text fields are taken as the IP segments; zip stops at the shorter list,
        // so fewer parts leave the remaining segments untouched, and no parts leave the IP as it
        // was.
        textFields().takeLast(4).zip(ip).forEach { (field, part) -> type(field, part) }
    }

    private fun ScreenDriver.addDevice(id: String, vararg ip: String) {
        click("Add Device")
        fillDevice(id, *ip)
        // The first "Add Device" opens the dialog; the last one, its confirm button, submits it.
        clickLast("Add Device")
    }

    @Test
    fun aDeviceIsAddedEditedAndDeletedAndSaved() {
        val screen = launch()
        screen.addDevice("NTT-TID-02", "127", "0", "0", "1")
        screen.waitForText("Device added successfully.")
        screen.scrollTo("Terminal: NTT-TID-02")
        // A newly added device is saved as active, the constructor's third argument.
        screen.waitFor("the device saved") { savedConfig().devices == listOf(TerminalDevice("NTT-TID-02", "127.0.0.1", true)) }

        screen.click("Edit")
        // No IP parts are given, so only the ID changes.
        screen.fillDevice("NTT-TID-03")
        screen.click("Save Changes")
        screen.waitForText("Terminal: NTT-TID-03")
        screen.waitFor("the edit saved") { savedConfig().devices.single().id == "NTT-TID-03" }

        screen.click("Edit")
        screen.click("Delete Device")
        screen.waitForText("Delete Profile")
        screen.clickLast("Delete")
        screen.waitFor("the device is gone, and from the saved config") { "Terminal: NTT-TID-03" !in screen.texts() && "No Devices Yet" in screen.texts() && savedConfig().devices.isEmpty() }
    }

    @Test
    fun theDeviceDialogRefusesAnEmptyIdOrIpAndLettersInTheIp() {
        val screen = launch()
        screen.click("Add Device")
        val ip = screen.textFields().takeLast(4)
        screen.type(ip[0], "abc")
        // Letters are dropped as they are typed, so the first segment stays empty.
        assertEquals("", screen.textFields().takeLast(4)[0].config[SemanticsProperties.EditableText].text)
        assertFalse(screen.isEnabled(screen.last("Add Device")))

        screen.fillDevice("BRI-TID-09")
        // An ID alone still leaves the button disabled; once all four segments are filled, it
        // enables.
        assertFalse(screen.isEnabled(screen.last("Add Device")))
        screen.fillDevice("BRI-TID-09", "10", "0", "0", "5")
        assertTrue(screen.isEnabled(screen.last("Add Device")))
    }

    @Test
    fun aTapInAFullOrLaterIpSegmentPlacesTheCursorThereWithoutMovingFocus() {
        val screen = launch()
        screen.click("Add Device")
        screen.fillDevice("BRI-TID-09", "192", "168")
        // At the end of the full first segment, then at the start of the second.
        for ((segment, at) in listOf(0 to 3, 1 to 0)) {
            // Clicking the segment first gives it focus, so the check below tests that moving the
            // cursor keeps that focus.
            screen.click(screen.textFields().takeLast(4)[segment])
            for (cursor in listOf(1, at)) {
                // Moves the cursor to 1 and then to the target offset; setting a selection inside
                // the field must not hand focus to another segment.
                screen.textFields().takeLast(4)[segment].config[SemanticsActions.SetSelection].action!!.invoke(cursor, cursor, false)
                screen.idle()
            }
            assertTrue("segment $segment keeps the focus", screen.textFields().takeLast(4)[segment].config[SemanticsProperties.Focused])
        }
    }

    @Test
    fun theIpFormattersCursorStaysBeforeTheTappedDigit() {
        // "10.1.5" shows as "010.001.5": before its 1 is 1, before its 5 is 8.
        val mapping = ZeroPaddedIpAddressVisualTransformation().filter(AnnotatedString("10.1.5")).offsetMapping
        // Mapping a shown offset back to the original text and forward again must land on the same
        // spot, so the cursor is not pushed past the tapped digit.
        assertEquals(1, mapping.originalToTransformed(mapping.transformedToOriginal(1)))
        assertEquals(8, mapping.originalToTransformed(mapping.transformedToOriginal(8)))
    }

    @Test
    fun theFilteredErrorFlowPassesEachDevicesError() {
        val error = TerminalDevice("BRI-TID-01", "127.0.0.1") to ErrorData(ErrorCode.TERMINAL_BUSY, "busy")
        // A device paired with its error passes through unchanged.
        assertEquals(listOf(error), runBlocking { DeviceErrorFilterFlow(flowOf(error)).toList() })
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    fun aNarrowDeviceRowOffersNoRestartOutsideHostToHost() {
        BackendStandIn.start(apiKey = "test-key")
        val config = SettingsConfig(testApiKey = "test-key", connectionMode = ConnectionMode.CLIENT_TO_CLIENT, devices = listOf(TerminalDevice("BRI-TID-01", "127.0.0.1")))
        // Does not wait for the server status text, only scrolls to the device row.
        val screen = ScreenDriver.launch(config).also { screen = it }
        screen.scrollTo("Terminal: BRI-TID-01")
        assertTrue("Edit" in screen.texts())
        // The host-to-host test below clicks Restart on the row, so its absence here is tied to
        // client-to-client mode.
        assertFalse("Restart" in screen.texts())
    }

    @Test
    fun switchingADeviceOffUnregistersItAndSearchFiltersTheList() {
        val screen = launch(TerminalDevice("BRI-TID-01", "127.0.0.1"), TerminalDevice("NTT-TID-01", "127.0.0.2"))
        screen.scrollTo("Terminal: NTT-TID-01")
        screen.click(screen.switchNear("Terminal: NTT-TID-01"))
        // Switching the device off removes it from TerminalH2H's registered devices, leaving only
        // BRI-TID-01.
        screen.waitFor("NTT-TID-01 is unregistered") { TerminalH2H.devices.map { it.id } == listOf("BRI-TID-01") }
        assertEquals(ToggleableState.Off, screen.switchNear("Terminal: NTT-TID-01").config[SemanticsProperties.ToggleableState])
        screen.waitFor("NTT-TID-01 saved as inactive") { !savedConfig().devices.single { it.id == "NTT-TID-01" }.active }

        // The first text field is the search box; an IP matches as well as an ID does.
        screen.type(screen.textFields().first(), "127.0.0.2")
        screen.waitFor("only the matching device shows") { "Terminal: NTT-TID-01" in screen.texts() && "Terminal: BRI-TID-01" !in screen.texts() }
        screen.type(screen.textFields().first(), "nothing-like-it")
        screen.waitForText("No Devices Found")
    }

    @Test
    fun testConnectionMarksEachDeviceReachableOrNot() {
        bri.start()
        ntt.start()
        val screen = launch(TerminalDevice("BRI-TID-01", "127.0.0.1"), TerminalDevice("NTT-TID-01", "127.0.0.2"))
        screen.scrollTo("Terminal: NTT-TID-01")
        screen.click("Test Connection")
        screen.waitFor("one online, one unreachable") { screen.texts().containsAll(listOf("Online", "Unreachable")) }
        val online = screen.texts().indexOf("Online")
        assertTrue(screen.texts().indexOf("Terminal: BRI-TID-01") < online && online < screen.texts().indexOf("Terminal: NTT-TID-01"))

        // The badge follows the terminal going away and coming back.
        bri.stop()
        ntt.stop()
        screen.click("Test Connection")
        // Each click tests again, so the badges must not keep the earlier result.
        screen.waitFor("both unreachable") { "Online" !in screen.texts() && screen.texts().count { it == "Unreachable" } == 2 }
        bri.start()
        ntt.start()
        screen.click("Test Connection")
        screen.waitFor("online again") { screen.texts().containsAll(listOf("Online", "Unreachable")) }
    }

    @Test
    fun searchByIdShowsThatDevicesRowAfterAnotherWasEdited() {
        val screen = launch()
        screen.addDevice("CEO-EDC-42", "127", "0", "0", "1")
        screen.scrollTo("Terminal: CEO-EDC-42")
        screen.click("Edit")
        screen.fillDevice("CEO-EDC-42", "127", "0", "0", "9")
        screen.click("Save Changes")
        screen.waitForLaidOut("EDC IP · 127.0.0.9")
        // Toggles the switch off and then on, waiting after each click for the switch to show that
        // state.
        for (state in listOf(ToggleableState.Off, ToggleableState.On)) {
            screen.click(screen.switchNear("Terminal: CEO-EDC-42"))
            screen.waitFor("CEO-EDC-42 switched $state") { screen.switchNear("Terminal: CEO-EDC-42").config[SemanticsProperties.ToggleableState] == state }
        }
        screen.addDevice("CEO-EDC-77", "127", "0", "0", "1")
        screen.waitForLaidOut("Terminal: CEO-EDC-77")

        // A lower-case part of the ID must still match the row.
        screen.type(screen.textFields().first(), "edc-77")
        screen.waitFor("only CEO-EDC-77's row shows") {
            // Checks only laid-out texts, so the edited device's row must show neither its ID nor
            // its new IP.
            screen.laidOutTexts().let { "Terminal: CEO-EDC-77" in it && "EDC IP · 127.0.0.1" in it && "Terminal: CEO-EDC-42" !in it && "EDC IP · 127.0.0.9" !in it }
        }
    }

    @Test
    fun theServiceRestartsAndTheTestModeSwitchGoesLiveAfterConfirming() {
        val screen = launch()
        // Stopping the server from outside the screen must still reach the screen's status text.
        runBlocking { Server.stop() }
        screen.waitForText("Server stopped")
        screen.click("Restart Server")
        screen.waitForText("Server running")

        // Turning Test Mode off asks for confirmation before going live.
        screen.click(screen.switchNear("Test Mode"))
        screen.waitForText("Confirm Switch to Live Mode")
        screen.click("Yes")
        screen.waitFor("the gateway runs live, saved") {
            // Checks the gateway mode, the banner and the stored TEST_MODE; true is the default
            // when the key is missing, so a missing key fails too.
            TerminalApp.mode == TerminalMode.LIVE && "Test mode is on: no real payments" !in screen.texts() &&
                !runBlocking { appDataStore.getBoolean(AppDataStoreKey.TEST_MODE, true).first() }
        }

        screen.click("Gateway")
        // Clicking Gateway copies the server address to the clipboard, and that address must end
        // with port 8189.
        val clip = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.toString(), clip.getItemAt(0).text.endsWith(":8189"))
    }

    /** The footer's dot, drawn beside "Status:": green while the backend answers its health check, red once it doesn't (checked again on a mode switch). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theHealthDotShowsWhetherTheBackendAnswers() {
        val screen = launch()
        // Pixels are compared as ARGB ints, so the theme colors are converted with toArgb.
        screen.waitFor("a green dot") { screen.statusDot() == BrandColors.xEmerald.toArgb() }
        BackendStandIn.stop()
        // The mode switch triggers a new health check, which now runs against a stopped backend.
        screen.click(screen.switchNear("Test Mode"))
        screen.waitForText("Confirm Switch to Live Mode")
        screen.click("Yes")
        screen.waitFor("a red dot") { screen.statusDot() == LightColorScheme.error.toArgb() }
    }

    private fun ScreenDriver.statusDot(): Int {
        // The dot is sampled 12dp to the right of the "Status:" text, at its vertical center,
        // converted to pixels with the display density.
        val status = node("Status:").boundsInWindow
        val view = activity.window.decorView
        // The whole decor view is drawn into a bitmap, which relies on the test's native graphics
        // mode to give real colors.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel((status.right + 12 * activity.resources.displayMetrics.density).toInt(), status.center.y.toInt())
    }

    @Test
    fun aRefusedKeyShowsOnTheAuthChipWhichOpensTheKeyDialog() {
        val screen = launch(TerminalDevice("BRI-TID-01", "127.0.0.1"), mode = ConnectionMode.HOST_TO_HOST, backendKey = "another-key")
        screen.waitForText("Invalid API key")
        screen.click("Invalid API key")
        // The chip opens the dialog for the test key in use, without the live key's field.
        screen.waitFor("the test key's dialog") { "Test API Key" in screen.texts() && "Live API Key" !in screen.texts() }
    }

    @Test
    fun aTerminalRestartedFromItsRowInHostToHostTakesCommandsAgain() {
        bri.start()
        val screen = launch(TerminalDevice("BRI-TID-01", "127.0.0.1"), mode = ConnectionMode.HOST_TO_HOST)
        screen.scrollTo("Terminal: BRI-TID-01")
        // Restarts the service from the device row before any command is queued.
        screen.click("Restart")
        BackendStandIn.queue("""{"terminal_id":"BRI-TID-01","order_id":"order-9","type":"PAY","provider":"BRI","payload":{"request_amount":1500,"payment_methods":["INSERT_CARD"]}}""")
        screen.waitFor("the pay is synced back") { BackendStandIn.synced.any { it.path == "callbacks" && it.terminalId == "BRI-TID-01" } }
        // The service is still active after the restart and the payment.
        assertTrue(TerminalH2H.isServiceActive.value)
    }
}
