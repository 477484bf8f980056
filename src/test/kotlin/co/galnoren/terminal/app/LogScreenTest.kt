/*
 * Tests the logs view of the gateway screen. openLogs launches MainActivity through ScreenDriver
 * with a saved config, opens the logs and waits for the search field. Each test then writes lines
 * with XLogger and checks what the list shows. logThree filters the list down to three marker
 * lines, so search, level chips and column sorting are checked on a known set. The export tests
 * answer the save dialog's ACTION_CREATE_DOCUMENT request themselves. They then check the zip
 * written, the messages shown and that the temporary zip is gone.
 */
package co.galnoren.terminal.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.standins.BackendStandIn
import java.io.File
import java.util.zip.ZipFile
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The logs opened from the gateway screen's Logs button (a side panel on a wide window), over the app's own log file. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class LogScreenTest {
    /**
     * Null until openLogs runs, so stop closes a screen only when one was opened.
     */
    private var screen: ScreenDriver? = null

    @Before
    fun initialize() = TerminalApp.initialize(RuntimeEnvironment.getApplication(), "test-key", TerminalMode.INTEGRATION)

    @After
    fun stop() {
        screen?.close()
        BackendStandIn.stop()
    }

    private fun openLogs(): ScreenDriver {
        // The backend takes the same key as the saved config's testApiKey.
        BackendStandIn.start(apiKey = "test-key")
        val config = SettingsConfig(testApiKey = "test-key", connectionMode = ConnectionMode.CLIENT_TO_CLIENT)
        val screen = ScreenDriver.launch(config).also { screen = it }
        screen.waitForText("Logs")
        screen.click("Logs")
        screen.waitForText("Search logs…")
        return screen
    }

    /** Logs b (info), a (error), c (debug) in that order and shows only them. */
    private fun ScreenDriver.logThree(): ScreenDriver {
        XLogger.info("zz-b")
        XLogger.error("zz-a")
        XLogger.debug("zz-c")
        type("Search logs…", "zz-")
        // zz-c is logged last, so once it is laid out all three are.
        waitForLaidOut("zz-c")
        return this
    }

    /** A document the save dialog hands back: the documents provider here is the test, which opens only what it registered. */
    private fun document(name: String) = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A$name")

    /**
     * The marker texts in screen order, top first.
     */
    private fun ScreenDriver.shown() = laidOutTexts().filter { it in setOf("zz-a", "zz-b", "zz-c") }

    @Test
    fun linesLoggedWhileOpenShowUp() {
        val screen = openLogs()
        XLogger.info("zz-live line")
        screen.waitForLaidOut("zz-live line")
    }

    @Test
    fun searchKeepsMatchingMessages() {
        val screen = openLogs().logThree()
        // Upper-case ZZ-B still finds zz-b, so the search ignores case.
        screen.type("Search logs…", "ZZ-B")
        screen.waitFor("only zz-b") { screen.shown() == listOf("zz-b") }
    }

    @Test
    fun levelChipsFilterTheList() {
        val screen = openLogs().logThree()
        screen.click("ERROR")
        screen.waitFor("only the error") { screen.shown() == listOf("zz-a") }
        screen.click("INFO")
        // Sorted because only which lines show is checked here, not their order.
        screen.waitFor("error and info") { screen.shown().sorted() == listOf("zz-a", "zz-b") }
    }

    @Test
    fun headersSortTheList() {
        val screen = openLogs().logThree()
        // Logged b, a, c, so newest first reads c, a, b.
        assertEquals("newest first", listOf("zz-c", "zz-a", "zz-b"), screen.shown())
        screen.click("Message")
        screen.waitFor("by message") { screen.shown() == listOf("zz-a", "zz-b", "zz-c") }
        screen.click("Level")
        // b is INFO, a is ERROR and c is DEBUG, so INFO comes first.
        screen.waitFor("by level, INFO first") { screen.shown() == listOf("zz-b", "zz-a", "zz-c") }
    }

    /** On a narrow window the Logs button opens the logs route instead of the side panel. */
    @Test
    @Config(qualifiers = "w400dp-h800dp")
    fun exportSavesTheLogFolderAsAZip() {
        val screen = openLogs()
        XLogger.info("zz-export")
        // The file the registered output stream writes into, so the zip can be opened after the
        // export.
        val saved = File(screen.activity.cacheDir, "saved.zip")
        shadowOf(screen.activity.contentResolver).registerOutputStream(document("saved.zip"), saved.outputStream())
        screen.clickUnlabelledBeside("Back")
        // Answers the save dialog with the document registered above.
        screen.answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, Intent().setData(document("saved.zip")))
        screen.waitForLaidOut("Logs Exported")
        ZipFile(saved).use { zip -> assertTrue(zip.getInputStream(zip.getEntry("log/xen-log.log")).reader().readText().contains("Info: zz-export")) }
    }

    /** API keys never reach the screen; a cancelled save says nothing, a failed one says so, and neither leaves the temporary zip. */
    @Test
    fun keysAreStrippedAndFailedExportsTellSo() {
        val screen = openLogs()
        XLogger.info("zz-key test-key")
        screen.type("Search logs…", "zz-key")
        // An exact match on "zz-key " with its trailing space means the key was cut out of the
        // line shown.
        screen.waitForLaidOut("zz-key ")
        assertFalse(screen.laidOutTexts().any { it.startsWith("zz-key") && "test-key" in it })

        val temporary = File(System.getProperty("java.io.tmpdir"), "terminal-gateway-log-temp.zip")
        screen.clickUnlabelledBeside("Close Logs")
        // A cancelled save.
        screen.answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_CANCELED, null)
        screen.waitFor("spinner gone") { "Loading" !in screen.laidOutTexts() }
        assertFalse(temporary.exists())

        screen.clickUnlabelledBeside("Close Logs")
        // gone.zip was never registered, so opening it fails and the screen reports Export Failed.
        screen.answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, Intent().setData(document("gone.zip")))
        screen.waitFor("export failure") { screen.laidOutTexts().any { it.startsWith("Export Failed: ") } }
        screen.waitFor("spinner gone after the message") { "Loading" !in screen.laidOutTexts() }
        assertFalse(temporary.exists())
    }
}
