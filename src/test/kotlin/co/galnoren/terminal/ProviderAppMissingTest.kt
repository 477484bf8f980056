/*
 * Checks that the app-to-app providers refuse a payment with UNSUPPORTED when their launchers are
 * set but the provider app is absent from the Robolectric environment. The setup initializes
 * TerminalApp in integration mode and registers a launcher on each of the three providers. The
 * test then builds one PAY command and runs it through each provider's own toActionPayload and
 * execute against a device it creates for that provider.
 */
package co.galnoren.terminal

import co.galnoren.terminal.atom.AtomAppToAppTest
import co.galnoren.terminal.atom.TerminalAtom
import co.galnoren.terminal.cashup.TerminalCashup
import co.galnoren.terminal.cashup.launcher.CashupAppLauncher
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.application.TerminalApplication
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.inteface.TerminalAppLauncherWrapper
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.shc.SHCAppToAppTest
import co.galnoren.terminal.shc.TerminalSHC
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** With the launchers registered but no provider app installed, the app providers answer UNSUPPORTED. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TerminalApplication::class)
class ProviderAppMissingTest {
    @Before
    fun initialize() {
        val app = RuntimeEnvironment.getApplication() as TerminalApplication
        TerminalApp.initialize(app, "client-key", TerminalMode.INTEGRATION)
        // Set after TerminalApp.initialize; TerminalSHC, for one, uses its launcher's
        // communication service only when its app is available.
        TerminalAtom.providerAppLauncher = AtomAppToAppTest.Launcher(app)
        TerminalSHC.providerAppLauncher = SHCAppToAppTest.Launcher(app)
        TerminalCashup.providerAppLauncher = CashupAppLauncher(app)
    }

    @Test
    fun payWithoutTheProviderAppIsUnsupported() = runBlocking {
        val command = command(CommandType.PAY, buildJsonObject { put("request_amount", 1000); putJsonArray("payment_methods") { add("CARD") } })
        for (provider in listOf(TerminalAtom, TerminalSHC, TerminalCashup)) {
            val device = TerminalDevice.create("EDC-1", "127.0.0.1", provider.terminalProvider.name)
            // Guards the premise: if the provider app were found, the UNSUPPORTED check below
            // would not exercise the missing-app path.
            assertEquals(false, (provider as TerminalAppLauncherWrapper).isProviderAppAvailable())
            val result = provider.execute(provider.toActionPayload(command, command.data), command, device, false)
            // The provider name as the assertion message tells which provider failed.
            assertEquals(provider.terminalProvider.name, ErrorCode.UNSUPPORTED, result?.error?.code)
        }
    }
}
