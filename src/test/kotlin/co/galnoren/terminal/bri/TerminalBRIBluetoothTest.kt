/*
 * Runs BRI commands after TerminalBRI.useBluetooth, with Robolectric's Bluetooth replaced by the
 * Radio shadow and BriBluetoothTerminalStandIn connecting to the app as the terminal.
 * GatewayFixture is started before the switch to Bluetooth and stopped after useWifi switches
 * back. The tests that build a BluetoothServer directly pass it the test's own state flow, so they
 * can watch its connection states without TerminalBRI. They cover a write with no terminal, a
 * cancel while listening, and a cancel right after a reply, where no exception may reach a
 * thread's uncaught handler.
 */
package co.galnoren.terminal.bri

import android.bluetooth.BluetoothManager
import co.galnoren.terminal.bri.service.BluetoothServer
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.standins.BriBluetoothTerminalStandIn
import co.galnoren.terminal.standins.GatewayFixture
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** BRI jobs after useBluetooth: the app's RFCOMM server, with the Bluetooth terminal stand-in as the EDC. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BriBluetoothTerminalStandIn.Radio::class])
class TerminalBRIBluetoothTest {
    /**
     * The fixture runs jobs on TerminalBRI as terminal "BRI-TID-01".
     */
    private val gateway = GatewayFixture(TerminalBRI, "BRI-TID-01")

    @Before
    fun start() {
        gateway.start()
        // Switched after gateway.start(), so the fixture is up before TerminalBRI begins its
        // Bluetooth connection.
        TerminalBRI.useBluetooth(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() {
        // Switching back first ends the Bluetooth connection before the fixture stops.
        TerminalBRI.useWifi()
        gateway.stop()
    }

    /**
     * Each sale is 15000 paid by INSERT_CARD; only the order id varies.
     */
    private fun pay(orderId: String) =
        gateway.run("PAY", """{"request_amount":15000,"payment_methods":["INSERT_CARD"]}""", orderId)

    @Test
    fun saleAndSettlementGoOverTheConnectedTerminal() {
        // The terminal must connect before the sale, or the sale would be answered NOT_CONNECTED
        // as in the next test.
        BriBluetoothTerminalStandIn().connect()
        runBlocking { withTimeout(5000) { TerminalBRI.connectionState.first { it == ConnectionState.CONNECTED } } }
        val sale = pay("order-bt-1")
        assertEquals(Status.SUCCESS, sale?.data?.status)
        assertEquals(15000.0, sale?.data?.amount)
        assertEquals("order-bt-1", sale?.data?.orderId)
        assertEquals(Status.SUCCESS, gateway.run("SETTLE", "{}")?.data?.status)
        // Leaving Bluetooth must leave bluetoothState at DISCONNECTED.
        TerminalBRI.useWifi()
        assertEquals(ConnectionState.DISCONNECTED, runBlocking { TerminalBRI.bluetoothState.first() })
    }

    @Test
    fun withNoTerminalConnectedNothingIsSent() {
        // No terminal connects, so the sale fails with NOT_CONNECTED instead of being sent.
        assertEquals(ErrorCode.NOT_CONNECTED, pay("order-bt-2")?.error?.code)
    }

    /**
     * JUnit makes a new test instance per test, so each test starts with a fresh flow at UNKNOWN.
     */
    private val state = MutableStateFlow(ConnectionState.UNKNOWN)

    private fun server() = BluetoothServer(
        RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter,
        MutableStateFlow(ErrorCode.UNKNOWN_ERROR.toResult()),
        state,
    )

    @Test
    fun aWriteBeforeAnyTerminalConnectsAnswersNotConnected() {
        var result: Result<JsonElement>? = null
        // On its own thread, as a write that never resumes can't be timed out.
        thread(isDaemon = true) { result = runBlocking { server().write("{action=\"Settlement\"}\n".toByteArray()) } }.join(5000)
        assertEquals(ErrorCode.NOT_CONNECTED, result?.error?.code)
    }

    @Test
    fun aCancelledServerStopsListening() {
        val server = server().apply { connect() }
        // CONNECTING shows that the server is listening before it is cancelled.
        runBlocking { withTimeout(5000) { state.first { it == ConnectionState.CONNECTING } } }
        server.cancel()
        // The pause gives the listening thread time to stop after cancel().
        Thread.sleep(300)
        // A server still trying to accept would keep changing the state.
        assertNull(runBlocking { withTimeoutOrNull(500) { state.drop(1).first() } })
    }

    @Test
    fun cancellingRightAfterAReplyEndsTheConnectionQuietly() {
        val server = server().apply { connect() }
        BriBluetoothTerminalStandIn().connect()
        runBlocking { withTimeout(5000) { state.first { it == ConnectionState.CONNECTED } } }
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Records, instead of printing, any exception a thread leaves uncaught while the server
        // shuts down.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            runBlocking { withTimeout(5000) { server.write("{action=\"Settlement\"}\n".toByteArray()) } }
            server.cancel()
            Thread.sleep(300)
        } finally {
            // The earlier handler is restored even if the write times out.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), uncaught)
    }
}
