/*
 * Runs NTT PAY and VOID commands through GatewayFixture, bound to TerminalNTT and the terminal id
 * NTT-TID-01, against NttTerminalStandIn, which records the fields of each request it gets. Before
 * each test the terminal starts before the gateway, and after it they stop in the reverse order.
 * Checks look both at the returned result or ErrorCode and at the fields the terminal received.
 * Two tests put raw sockets on NTT ports to check connect failure and how ping cleans up.
 */
package co.galnoren.terminal.ntt

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.ntt.data.NTTTerminalResult
import co.galnoren.terminal.ntt.service.NTTWebSocketService
import co.galnoren.terminal.standins.GatewayFixture
import co.galnoren.terminal.standins.NttTerminalStandIn
import org.junit.After
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NTT jobs run as the HTTP server runs them, on the NTT terminal stand-in over TCP XML lines. */
@RunWith(RobolectricTestRunner::class)
class TerminalNTTTest {
    /**
     * JUnit builds a new instance per test, so each test gets a new gateway and terminal.
     */
    private val gateway = GatewayFixture(TerminalNTT, "NTT-TID-01")
    private val terminal = NttTerminalStandIn()

    @Before
    fun start() {
        terminal.start()
        gateway.start()
    }

    @After
    fun stop() {
        gateway.stop()
        terminal.stop()
    }

    /**
     * The amount is put in as a Double, so 1250.5 goes out as 1250.5 and the gateway formats it
     * for the terminal.
     */
    private fun pay(orderId: String, amount: Double, method: String = "CARD") =
        gateway.run("PAY", """{"request_amount":$amount,"payment_methods":["$method"]}""", orderId)

    @Test
    fun saleComesBackWithTheOrderAndAmount() {
        val sale = pay("order-1", 1250.5)
        assertNull(sale?.error)
        assertEquals("order-1", sale?.data?.orderId)
        assertEquals(1250.5, sale?.data?.amount)
        // The terminal gets two decimals: 1250.5 is sent as "1250.50".
        assertEquals("1250.50", terminal.requests.last()["amount"])
    }

    @Test
    fun eachWeChatPayMethodIsSentAsItself() {
        pay("order-5", 100.0, "WECHATPAYOCGT")
        // WECHATPAYOCGT reaches the terminal unchanged as trade_type.
        assertEquals("WECHATPAYOCGT", terminal.requests.last()["trade_type"])
        pay("order-6", 100.0, "WECHATPAY")
        // WECHATPAY reaches the terminal as WECHATPAYCIL.
        assertEquals("WECHATPAYCIL", terminal.requests.last()["trade_type"])
    }

    @Test
    fun voidCancelsTheSaleByItsInvoiceNumberOnce() {
        // The sale's terminalReference is the invoice number the void needs.
        val invoice = pay("order-2", 300.0)?.data?.terminalReference
        // The void's transaction_id is the order id and the invoice joined by "|", e.g. "order-2|"
        // plus the invoice.
        val void = """{"transaction_id":"order-2|$invoice","payment_method":"CARD"}"""
        assertEquals(Status.SUCCESS, gateway.run("VOID", void)?.data?.status)
        // Voiding the same invoice again finds no original sale.
        assertEquals(ErrorCode.ORIGINAL_TRANSACTION_NOT_FOUND, gateway.run("VOID", void)?.error?.code)
    }

    @Test
    fun responseCodesAreMappedToTheirErrors() {
        // The terminal answers this amount with insufficient funds.
        assertEquals(ErrorCode.INSUFFICIENT_FUNDS, pay("order-3", 12_345_678.0)?.error?.code)
        // Sent as "12345678.00", with no grouping separators.
        assertEquals("12345678.00", terminal.requests.last()["amount"])
        assertEquals(ErrorCode.WRONG_PIN, NTTTerminalResult(responseCode = "55").toErrorCode())
        assertEquals(ErrorCode.TIMEOUT, NTTTerminalResult(responseCode = "TO").toErrorCode())
        // A code outside the known ones falls back to UNKNOWN_ERROR.
        assertEquals(ErrorCode.UNKNOWN_ERROR, NTTTerminalResult(responseCode = "??").toErrorCode())
    }

    @Test
    fun anUnreachableTerminalFailsToConnect() {
        // With the terminal stopped nothing listens on its port, so the connect is refused.
        terminal.stop()
        assertEquals(ErrorCode.FAILED_TO_CONNECT, pay("order-4", 100.0)?.error?.code)
    }

    @Test
    fun aTerminalThatNeverTakesTheConnectFailsToConnect() {
        terminal.stop()
        // A terminal whose queue of connections is full: later connects are never taken up. It
        // binds once the stopped stand-in has let go of the port.
        generateSequence { runCatching { ServerSocket(NTT_PORTS.first(), 1, InetAddress.getByName("127.0.0.1")) }.onFailure { Thread.sleep(50) } }
            .take(200).first { it.isSuccess }.getOrThrow().use { full ->
            val queued = generateSequence { runCatching { Socket().apply { connect(full.localSocketAddress, 500) } }.getOrNull() }.toList()
            // The sockets in queued, collected until a connect timed out after 500 ms, keep the
            // backlog full while the pay runs and are closed only after it.
            assertEquals(ErrorCode.FAILED_TO_CONNECT, pay("order-7", 100.0)?.error?.code)
            queued.forEach { it.close() }
        }
    }

    @Test
    fun aTerminalThatDropsThePingIsUnreachableAndItsSocketIsClosed() {
        ServerSocket(NTT_PORTS.first(), 50, InetAddress.getByName("127.0.0.2")).use { dropping ->
            thread(isDaemon = true) {
                // Reads the ping line, then closes with SO_LINGER 0, which resets the connection
                // instead of closing it in order.
                runCatching { dropping.accept().apply { getInputStream().bufferedReader().readLine(); setSoLinger(true, 0) }.close() }
            }
            // A reset ping counts as unreachable.
            assertFalse(runBlocking { TerminalNTT.ping(TerminalDevice.create("NTT-TID-02", "127.0.0.2", "NTT")) })
            // The failed ping's socket must not stay in the service's sockets map.
            assertEquals(emptySet<String>(), (TerminalNTT.websocketService as NTTWebSocketService).sockets.keys)
        }
    }
}
