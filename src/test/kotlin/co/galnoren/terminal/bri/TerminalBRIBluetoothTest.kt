package co.galnoren.terminal.bri

import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.standins.BriBluetoothTerminalStandIn
import co.galnoren.terminal.standins.GatewayFixture
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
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
    private val gateway = GatewayFixture(TerminalBRI, "BRI-TID-01")

    @Before
    fun start() {
        gateway.start()
        TerminalBRI.useBluetooth(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() {
        TerminalBRI.useWifi()
        gateway.stop()
    }

    private fun pay(orderId: String) =
        gateway.run("PAY", """{"request_amount":15000,"payment_methods":["INSERT_CARD"]}""", orderId)

    @Test
    fun saleAndSettlementGoOverTheConnectedTerminal() {
        BriBluetoothTerminalStandIn().connect()
        runBlocking { withTimeout(5000) { TerminalBRI.connectionState.first { it == ConnectionState.CONNECTED } } }
        val sale = pay("order-bt-1")
        assertEquals(Status.SUCCESS, sale?.data?.status)
        assertEquals(15000.0, sale?.data?.amount)
        assertEquals("order-bt-1", sale?.data?.orderId)
        assertEquals(Status.SUCCESS, gateway.run("SETTLE", "{}")?.data?.status)
        TerminalBRI.useWifi()
        assertEquals(ConnectionState.DISCONNECTED, runBlocking { TerminalBRI.bluetoothState.first() })
    }

    @Test
    fun withNoTerminalConnectedNothingIsSent() {
        assertEquals(ErrorCode.NOT_CONNECTED, pay("order-bt-2")?.error?.code)
    }
}
