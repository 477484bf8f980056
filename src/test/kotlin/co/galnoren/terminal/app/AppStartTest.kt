package co.galnoren.terminal.app

import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.service.Server
import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice
import co.galnoren.terminal.ntt.TerminalNTT
import co.galnoren.terminal.standins.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as the launcher starts it: AppApplication, then MainActivity on the gateway screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class AppStartTest {
    @After
    fun stop() {
        runBlocking { Server.stop() }
        TerminalH2H.stop()
        BackendStandIn.stop()
    }

    @Test
    fun startRegistersBriAndNttAndShowsTheGatewayScreen() {
        BackendStandIn.start(apiKey = "test-key")
        val config = SettingsConfig(testApiKey = "test-key", connectionMode = ConnectionMode.CLIENT_TO_CLIENT, devices = listOf(TerminalDevice("BRI-TID-01", "127.0.0.1")))

        // assertSame requires the very singleton objects, not merely equal ones.
        assertSame(TerminalBRI, TerminalH2H.getProvider("BRI"))
        assertSame(TerminalNTT, TerminalH2H.getProvider("NTT"))

        val screen = ScreenDriver.launch(config)
        try {
            screen.waitForText("Server running")
            assertTrue(screen.texts().containsAll(listOf("Client to Client", "Devices")))
            screen.scrollTo("Terminal: BRI-TID-01")
        } finally {
            screen.close()
        }
    }
}
