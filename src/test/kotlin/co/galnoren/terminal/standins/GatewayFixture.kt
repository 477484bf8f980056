package co.galnoren.terminal.standins

import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.h2h.TerminalH2H
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** The gateway as the app sets it up: initialized, one provider, one device on this machine, the backend stand-in running. */
class GatewayFixture(private val provider: TerminalOperation, private val terminalId: String) {
    /**
     * Pre-incremented on each run, so command_id values go "1", "2" and so on; stop does not reset
     * it.
     */
    private var commandId = 0

    fun start() {
        TerminalApp.initialize(RuntimeEnvironment.getApplication(), "key", TerminalMode.INTEGRATION)
        BackendStandIn.start(apiKey = "key")
        TerminalH2H.addProvider(provider)
        TerminalH2H.registerDevices(listOf(TerminalDevice.create(terminalId, "127.0.0.1", provider.terminalProvider.name)), restart = false)
    }

    fun stop() {
        TerminalH2H.stop()
        BackendStandIn.stop()
    }

    /** Runs one command the way the HTTP server does. */
    fun run(type: String, payload: String, orderId: String? = null): Result<TerminalResult>? = runBlocking {
        // An orderId of A1 becomes ,"order_id":"A1" just before payload, which is spliced in raw
        // and must already be JSON; null leaves the key out.
        val order = orderId?.let { ""","order_id":"$it"""" }.orEmpty()
        val command = xenJson.decodeFromString(
            Command.serializer(),
            """{"terminal_id":"$terminalId","command_id":"${++commandId}","type":"$type","provider":"${provider.terminalProvider.name}"$order,"payload":$payload}""",
        )
        TerminalH2H.execute(command) {}
    }
}
