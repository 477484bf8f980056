/*
 * Runs BRI jobs through GatewayFixture against BriTerminalStandIn over the secure websocket, and
 * reads what reached BackendStandIn. The terminal is started before the fixture and stopped after
 * it, so it is up whenever a job can run. Sales return the order id and a terminal reference, and
 * void, reprint and QRIS refund look the sale up by that reference. Single-use steps are each run
 * twice to check the error for the repeat. The rest call the error mapper, the websocket connect
 * retry and the offset date formatter directly.
 */
package co.galnoren.terminal.bri

import co.galnoren.terminal.bri.data.BRITerminalAction
import co.galnoren.terminal.bri.data.formatDateTimeWithTimeZone
import co.galnoren.terminal.bri.data.toSaleErrorMapper
import co.galnoren.terminal.bri.service.BriEDCWebSocketService
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.di.getAppModule
import co.galnoren.terminal.standins.BackendStandIn
import co.galnoren.terminal.standins.BriTerminalStandIn
import co.galnoren.terminal.standins.GatewayFixture
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.LocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BRI jobs run as the HTTP server runs them, on the BRI terminal stand-in over the secure websocket. */
@RunWith(RobolectricTestRunner::class)
class TerminalBRITest {
    private val gateway = GatewayFixture(TerminalBRI, "BRI-TID-01")
    private val terminal = BriTerminalStandIn()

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
     * The payment method defaults to INSERT_CARD; the QRIS test passes its own.
     */
    private fun pay(orderId: String, amount: Int, method: String = "INSERT_CARD") =
        gateway.run("PAY", """{"request_amount":$amount,"payment_methods":["$method"]}""", orderId)

    @Test
    fun saleComesBackWithTheOrderAndAmountAndIsSyncedBack() {
        val sale = pay("order-1", 15000)
        assertNull(sale?.error)
        assertEquals("order-1", sale?.data?.orderId)
        assertEquals(15000.0, sale?.data?.amount)
        assertEquals(Status.SUCCESS, sale?.data?.status)
        // The last two syncs for this terminal must be a callback and then a log, in that order.
        assertEquals(listOf("callbacks", "logs"), BackendStandIn.synced.filter { it.terminalId == "BRI-TID-01" }.map { it.path }.takeLast(2))
    }

    @Test
    fun voidCancelsTheSaleByItsReferenceOnce() {
        val reference = pay("order-2", 20000)?.data?.terminalReference
        val void = gateway.run("VOID", """{"transaction_id":"$reference","payment_method":"ID_INSERT_CARD"}""")
        assertEquals(Status.SUCCESS, void?.data?.status)
        // The same void a second time is refused with VOID_FAILED.
        assertEquals(ErrorCode.VOID_FAILED, gateway.run("VOID", """{"transaction_id":"$reference","payment_method":"ID_INSERT_CARD"}""")?.error?.code)
    }

    @Test
    fun settlementClosesTheBatch() {
        pay("order-3", 10000)
        assertEquals(Status.SUCCESS, gateway.run("SETTLE", "{}")?.data?.status)
        // Settling an already settled batch answers DATA_NOT_FOUND.
        assertEquals(ErrorCode.DATA_NOT_FOUND, gateway.run("SETTLE", "{}")?.error?.code)
    }

    @Test
    fun reprintFindsTheSaleByItsTraceNumber() {
        val reference = pay("order-4", 12000)?.data?.terminalReference
        // The reprint finds the sale from the reference alone, so it returns that sale's order id.
        assertEquals("order-4", gateway.run("PRINT_RECEIPT", """{"transaction_id":"$reference","payment_method":"ID_INSERT_CARD"}""")?.data?.orderId)
    }

    @Test
    fun qrisPaymentIsRefundedOnce() {
        val reference = pay("order-5", 30000, "QRIS")?.data?.terminalReference
        val refund = gateway.run("VOID", """{"transaction_id":"$reference","payment_method":"QRIS"}""")
        assertNull(refund?.error)
        // A QRIS void is a refund, and a second one is refused with REFUNDED.
        assertEquals(ErrorCode.REFUNDED, gateway.run("VOID", """{"transaction_id":"$reference","payment_method":"QRIS"}""")?.error?.code)
    }

    @Test
    fun declinesAndRepeatsAreMappedToTheirErrors() {
        // The terminal declines this 200_000_000 sale, which maps to TRANSACTION_FAILED.
        assertEquals(ErrorCode.TRANSACTION_FAILED, pay("order-6", 200_000_000)?.error?.code)
        // A repeated order is answered from the terminal's status of the first one, not paid again.
        val first = pay("order-7", 5000)?.data
        assertEquals(first, pay("order-7", 5000)?.data)
        // JsonElement.toString keeps the quotes of string values, so the compared values carry
        // them too; exactly one Sale for order-7 reached the terminal.
        assertEquals(1, terminal.requests.count { it["trx_id"].toString() == "\"order-7\"" && it["action"].toString() == "\"Sale\"" })
        // The mapper takes the action, a response code, a message and an optional further message;
        // a duplicate message maps to DUPLICATED even with code "00".
        assertEquals(ErrorCode.DUPLICATED, toSaleErrorMapper(BRITerminalAction.SALE, "00", "Transaksi duplikat", null))
        assertEquals(ErrorCode.WRONG_PIN, toSaleErrorMapper(BRITerminalAction.SALE, "-01", "TC - 50 - Pin Salah", null))
        // Here the error is known from the last argument alone, with code "N/A" and an empty
        // message.
        assertEquals(ErrorCode.NEED_DO_SETTLEMENT, toSaleErrorMapper(BRITerminalAction.SALE, "N/A", "", "Lakukan settlement purchase"))
        assertEquals(ErrorCode.CANCELLED, toSaleErrorMapper(BRITerminalAction.SALE, "-01", "TC - Transaksi dibatalkan", null))
    }

    @Test
    fun aConnectFailureThatMayBeRetriedIsRetriedAFewTimesAndThenReported() {
        // The service gets a fresh error flow and a websocket client from getAppModule().
        val service = BriEDCWebSocketService(MutableStateFlow(ErrorCode.UNKNOWN_ERROR.toResult()), { true }, { getAppModule().wssClient() })
        // Nothing listens on 6745, so every attempt fails.
        val result = runBlocking { withTimeout(20_000) { service.connectWithMutex(TerminalDevice.create("BRI-TID-09", "127.0.0.1", "BRI"), 6745, null) } }
        assertEquals(ErrorCode.FAILED_TO_CONNECT, result.error?.code)
    }

    @Test
    fun dateTimeWithTimeZoneCarriesTheOffset() {
        val text = formatDateTimeWithTimeZone(LocalDateTime(2024, 1, 2, 3, 4, 5))
        // OffsetDateTime.parse accepts the text only if it has an offset, and the local date and
        // time must come back unchanged.
        assertEquals(java.time.LocalDateTime.of(2024, 1, 2, 3, 4, 5), OffsetDateTime.parse(text).toLocalDateTime())
    }
}
