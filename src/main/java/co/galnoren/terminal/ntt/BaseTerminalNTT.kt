/*
 * Adapts the shared terminal-operation framework to a terminal reached only through a WebSocket
 * service, with no Bluetooth. Incoming commands become actions through onPay and onVoid, and
 * actions become request maps with a fixed two-decimal amount. Terminal JSON is decoded as
 * NTTTerminalResult and mapped either to a plain TerminalResult or to a Result that carries an
 * error when toErrorCode yields one. toServicePayload then decides what to forward: a callback
 * whenever a payment request id exists, otherwise payment or void data for successful statuses.
 */
package co.galnoren.terminal.ntt

import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalProvider
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.Transactions
import co.galnoren.terminal.core.data.UnsupportedAction
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.data.response.PayPayload
import co.galnoren.terminal.core.data.response.PrintReceiptPayload
import co.galnoren.terminal.core.data.response.SettlementPayload
import co.galnoren.terminal.core.data.response.VoidPayload
import co.galnoren.terminal.core.di.appModule
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.ntt.data.NTTAction
import co.galnoren.terminal.ntt.data.NTTPaymentMethod
import co.galnoren.terminal.ntt.data.NTTTerminalResult
import co.galnoren.terminal.ntt.data.NTTTransactionType
import co.galnoren.terminal.ntt.service.NTTWebSocketService
import java.math.RoundingMode
import kotlin.time.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Base implementation of NTT Data terminal operations.
 *
 *
 * Provides common functionality for NTT terminal communication via WebSocket,
 * including request/response transformation, payment processing, and connection handling.
 */
open class BaseTerminalNTT : TerminalOperation(TerminalProvider("NTT", "THB", NTT_PORTS), false) {

    override val bluetooth = null

    /**
     * The service publishes into the inherited resultFlow, and the retry rule and WebSocket client
     * are handed over as lambdas on appModule rather than as ready values.
     */
    override val communicationService = NTTWebSocketService(
        resultFlow, { appModule.retryRule(it) }, { appModule.wssClient() }
    )

    override fun transformJsonToResult(json: JsonElement): TerminalResult =
        xenJson.decodeFromJsonElement<NTTTerminalResult>(json).toTerminalResult()

    override fun prepareRequestPayload(payload: Action): Map<String, JsonElement> {
        val data = payload.data.toMutableMap()
        if (data.containsKey("amount")) {
            // The amount comes from transactionAmount, not from the map's own value, and is
            // truncated rather than rounded: 12.349 becomes "12.34" and 5.0 becomes "5.00".
            // toPlainString avoids exponent notation, so the split yields whole and fraction
            // parts.
            val amountParts = payload.transactionAmount.toBigDecimal().setScale(2, RoundingMode.DOWN).toPlainString().split(".")
            val wholeAmount = amountParts.first()
            val decimal = amountParts.last()

            // After setScale(2) the fraction already has two digits, so padding and cutting keep
            // it at exactly two.
            data["amount"] = JsonPrimitive("$wholeAmount.${decimal.padEnd(2, '0').substring(0, 2)}")
        }
        return data
    }

    override fun toResult(
        terminalDevice: TerminalDevice,
        json: JsonElement?
    ): Result<TerminalResult>? {
        // A null payload gives null rather than a failure. Otherwise a non-null error code builds
        // the failure with the terminal's response message, and success and failure alike are
        // mapped to the generic TerminalResult.
        return json?.let {
            val result = xenJson.decodeFromJsonElement<NTTTerminalResult>(json)
            val errorResult = result.toErrorCode()
                ?.toResult(result.responseMsg, result)
                ?: Result.Success(result)
            errorResult.map { it.toTerminalResult() }
        }
    }

    override fun toTerminalResult(
        terminalDevice: TerminalDevice,
        json: JsonElement?
    ): TerminalResult? {
        return json?.let { xenJson.decodeFromJsonElement<NTTTerminalResult>(it).toTerminalResult() }
    }

    override fun toPaymentMethod(value: String): GenericPaymentMethod? {
        return NTTPaymentMethod.fromValue(value)?.toPaymentMethod()
    }

    override suspend fun onRefresh(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?
    ): Result<TerminalResult>? {
        return null
    }

    override fun toServicePayload(
        request: JsonElement,
        json: JsonObject,
        transactions: Transactions
    ): Pair<String?, JsonElement?> {
        val response = xenJson.decodeFromJsonElement<NTTTerminalResult>(json)

        // A payment request id takes precedence over every status and action check, so such
        // transactions always go out as CALLBACK.
        if (transactions.paymentRequestId != null) {
            return Pair("CALLBACK", syncCallback(transactions.paymentRequestId!!, json))
        }

        // Only statuses in successStatuses produce data: SALE yields PAYMENT and VOID yields VOID,
        // while any other action or status returns a pair of nulls.
        successStatuses.forEach { status ->
            if (status == transactions.status) {
                return when {
                    paymentActions.contains(transactions.action) ->
                        Pair("PAYMENT", syncPaymentData(response))

                    refundActions.contains(transactions.action) ->
                        Pair("VOID", syncVoidData(response))

                    voidActions.contains(transactions.action) ->
                        Pair("VOID", syncVoidData(response))

                    else -> Pair(null, null)
                }
            }
        }

        return Pair(null, null)
    }

    private val paymentActions: List<String> = listOf("SALE")
    private val voidActions: List<String> = listOf("VOID")
    private val refundActions: List<String> = listOf()

    private val successStatuses = listOf("SUCCESS", "REFUND", "PAID")

    private fun syncPaymentData(response: NTTTerminalResult): JsonElement? =
        xenJson.encodeToJsonElement(response)

    private fun syncVoidData(response: NTTTerminalResult): JsonElement? =
        xenJson.encodeToJsonElement(response)

    private fun syncCallback(paymentRequestID: String, response: JsonElement): JsonElement? =
        JsonObject(response.jsonObject.toMutableMap().also {
            // Ids starting with "ComID_" leave the response untouched; any other id is written
            // into payment_request_id, replacing an existing value.
            if (!paymentRequestID.startsWith("ComID_")) {
                it["payment_request_id"] = JsonPrimitive(paymentRequestID)
            }
        })

    override fun onVoid(command: Command, data: VoidPayload): NTTAction? {
        // Only the last "|"-separated segment is kept, so "abc|123" gives "123", and an id without
        // "|" is used whole.
        val transactionID = data.transactionId
            ?.split("|")
            ?.last()

        val paymentMethod = data.paymentMethod?.let {
            NTTPaymentMethod.fromValue(it)
        }

        // A void needs both an id and a recognised payment method; if either is missing, no action
        // is produced.
        return if (transactionID != null && paymentMethod != null)
            NTTAction.Void(command.orderId, transactionID, paymentMethod)
        else
            null
    }

    override fun onPay(command: Command, data: PayPayload): NTTAction {
        // The order id falls back to the reference id, then to a fresh timestamp id.
        val orderID = command.orderId ?: command.referenceId ?: createOrderID()
        // The id is forced to exactly 12 characters and trailing spaces are then dropped: "ABC"
        // stays "ABC", and "1234567890ABCDEF" becomes "1234567890AB".
        val orderIDPadded = orderID.padEnd(12, ' ').substring(0, 12)
        val referenceAfterPad = orderIDPadded.trimEnd()

        XLogger.debug("Payment Methods: ${data.paymentMethods}")
        // Only the first listed method is used; an unknown value leaves the method null instead of
        // failing the sale.
        val method = data.paymentMethods?.firstOrNull()?.let {
            NTTPaymentMethod.fromValue(it)
        }

        // A missing requested amount becomes 0.0.
        return NTTAction.Sale(
            referenceAfterPad,
            data.requestAmount ?: 0.0,
            method,
            null
        )
    }

    override fun onPrintReceipt(command: Command, data: PrintReceiptPayload): Action? {
        return UnsupportedAction()
    }

    override fun onSettlement(command: Command, data: SettlementPayload): Action? {
        return UnsupportedAction()
    }

    override fun terminalID(data: JsonElement?): String? {
        return data?.jsonObject?.get("terminal_id")?.jsonPrimitive?.contentOrNull
    }

    override suspend fun ping(device: TerminalDevice?): Boolean {
        return try {
            // The TEST request goes to the first configured port. A null device throws at
            // device!!, and that exception, like any other, is caught and reported as false.
            val result = communicationService.connectWithMutex(
                device = device!!,
                port = NTT_PORTS.first(),
                payload = mapOf("transaction_type" to JsonPrimitive("TEST"))
            )
            result is Result.Success<*>
        } catch (e: Exception) {
            false
        }
    }

    override fun toActions(commandType: CommandType?): List<TerminalAction> {
        return when (commandType) {
            CommandType.PAY -> listOf(NTTTransactionType.SALE)
            CommandType.VOID -> listOf(NTTTransactionType.VOID)
            else -> emptyList()
        }
    }

    override fun createOrderID(): String {
        // The UTC timestamp in yyMMddHHmmss is exactly 12 characters, so it survives onPay's
        // padding unchanged. Two calls within the same second return the same id.
        val formatter = LocalDateTime.Format { byUnicodePattern("yyMMddHHmmss") }
        return Clock.System.now().toLocalDateTime(TimeZone.UTC).format(formatter)
    }
}
