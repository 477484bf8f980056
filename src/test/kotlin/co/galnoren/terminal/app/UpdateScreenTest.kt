/*
 * Checks the update check MainActivity makes at start, which asks BackendStandIn for the latest
 * version and shows a dialog from its answer. Each test starts the backend with a chosen latest
 * version before ScreenDriver.launch, so the check sees it on its first request. An optional
 * update can be closed with Later, while a required one stays through back presses. Confirming
 * takes two steps, Update then Update Now, and then either starts the package installer on the
 * downloaded APK or ends on Update Failed, with Retry restarting the same two steps.
 */
package co.galnoren.terminal.app

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.standins.BackendStandIn
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start's version check against the backend stand-in (the app is 1.0.0) and the update dialog it opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class UpdateScreenTest {
    private var screen: ScreenDriver? = null

    @Before
    fun initialize() = TerminalApp.initialize(RuntimeEnvironment.getApplication(), "test-key", TerminalMode.INTEGRATION)

    @After
    fun stop() {
        screen?.close()
        // Each test's launch() starts the backend, so each test stops it here.
        BackendStandIn.stop()
    }

    private fun launch(latestVersion: String): ScreenDriver {
        // The backend must be serving latestVersion before the activity starts, or the check at
        // start would miss it.
        BackendStandIn.start(apiKey = "test-key", latestVersion = latestVersion)
        val config = SettingsConfig(testApiKey = "test-key", connectionMode = ConnectionMode.CLIENT_TO_CLIENT)
        return ScreenDriver.launch(config).also { screen = it }
    }

    /**
     * Update opens an "Install Update?" confirmation, and only its "Update Now" starts the
     * download.
     */
    private fun ScreenDriver.confirmUpdate() {
        click("Update")
        waitForLaidOut("Install Update?")
        click("Update Now")
    }

    @Test
    fun updateAvailableShowsReleaseNotes() {
        val screen = launch("1.1.0")
        // The release-notes heading names both versions, the running 1.0.0 and the offered 1.1.0.
        screen.waitForLaidOut("Changes from 1.0.0 to 1.1.0")
        assertTrue(screen.laidOutTexts().containsAll(listOf("Update Available", "Version 1.1.0 is ready for download.", "Release Notes")))
        screen.click("Later")
        screen.waitFor("dialog closed") { "Update Available" !in screen.laidOutTexts() }
    }

    @Test
    fun updateDownloadsTheApkAndStartsTheInstaller() {
        val screen = launch("1.1.0")
        // With install permission granted, the flow goes straight from download to the installer,
        // with no permission screen.
        shadowOf(screen.activity.packageManager).setCanRequestPackageInstalls(true)
        screen.waitForLaidOut("Update Available")
        screen.confirmUpdate()
        // The installer is started with ACTION_VIEW and the APK MIME type.
        val install = screen.started(Intent.ACTION_VIEW)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The downloaded file, update.apk in the cache directory, must hold exactly the bytes the
        // backend serves for gateway-1.1.0.apk.
        assertArrayEquals(BackendStandIn.apk("gateway-1.1.0.apk"), File(screen.activity.cacheDir, "update.apk").readBytes())
    }

    @Test
    fun forceUpdateCannotBeDismissed() {
        // With "2.0.0" as the latest version, the dialog shown is "Update Required" instead of
        // "Update Available".
        val screen = launch("2.0.0")
        screen.waitForLaidOut("Update Required")
        assertFalse("Later" in screen.laidOutTexts())
        // A back press must leave the required-update dialog on screen.
        screen.pressBack("Update Required")
        assertTrue("Update Required" in screen.laidOutTexts())
    }

    /** Refused install permission and a failed download both end on Update Failed with Retry, and no Later. */
    @Test
    fun failedUpdatesOfferRetry() {
        val screen = launch("1.1.0")
        // Install permission is refused, so confirming sends the user to the unknown-sources
        // settings screen first.
        shadowOf(screen.activity.packageManager).setCanRequestPackageInstalls(false)
        screen.waitForLaidOut("Update Available")
        screen.confirmUpdate()
        // Answers that settings screen with RESULT_CANCELED, as a user leaving without granting
        // would.
        screen.answer(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Activity.RESULT_CANCELED, null)
        screen.waitForLaidOut("The update could not be installed: Permission to install unknown apps is required.")
        assertTrue("Retry" in screen.laidOutTexts() && "Later" !in screen.laidOutTexts())

        // The second attempt has permission but no backend, so it can only fail at the download.
        shadowOf(screen.activity.packageManager).setCanRequestPackageInstalls(true)
        BackendStandIn.stop()
        screen.click("Retry")
        screen.waitForLaidOut("Install Update?")
        screen.click("Update Now")
        // A failure message without "Permission" tells the download failure apart from the first
        // one.
        screen.waitFor("download failure") { screen.laidOutTexts().any { it.startsWith("The update could not be installed: ") && "Permission" !in it } }
        assertTrue("Retry" in screen.laidOutTexts())
    }
}
