/*
 * Adapts a card and QRIS payment terminal to the shared TerminalOperation contract. Commands come
 * in through onPay and onVoid and become CashupAction payloads, whose data is sent unchanged.
 * Terminal JSON is decoded into CashupTerminalResult and then mapped either to a terminal result
 * or to an error result. toServicePayload decides whether a finished transaction is reported as a
 * callback, a payment or a void, and tags the JSON through syncCallback. Print receipt, settlement
 * and refresh yield no usable action or result, and the default communication channel is an
 * UnsupportedCommunicationService.
 */
package co.galnoren.terminal.cashup

import co.galnoren.terminal.cashup.data.CashupAction
import co.galnoren.terminal.cashup.data.CashupPaymentMethod
import co.galnoren.terminal.cashup.data.CashupTerminalAction
import co.galnoren.terminal.cashup.data.CashupTerminalResult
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
import co.galnoren.terminal.core.service.TerminalCommunicationService
import co.galnoren.terminal.core.service.UnsupportedCommunicationService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ulid.ULID

/**
 * Handler for CashUp payment terminal.
 *
 * This class extends TerminalOperation to provide functionality for interacting
 * with CashUp terminals in Indonesia, supporting payment processing through CARD and QRIS.
 */
open class BaseTerminalCashup : TerminalOperation(
    TerminalProvider("CASHUP", "IDR", CASH_UP_PORTS),
    false,
) {
    /**
     * Default channel; ping only reaches a device while this exact service type is in use.
     */
    override val communicationService: TerminalCommunicationService = UnsupportedCommunicationService()

    override val bluetooth: Nothing? = null

    /**
     * Holds action codes matched against transactions.action in toServicePayload; both this list
     * and refundActions report under "VOID".
     */
    private val voidActions = listOf(
        CashupTerminalAction.VOID.value,
    )

    /**
     * Empty, so no action currently takes the refund branch of toServicePayload.
     */
    private val refundActions = listOf<String>()

    /**
     * Compared by exact, case-sensitive equality with transactions.status; any other status
     * produces no service payload.
     */
    private val successStatuses = listOf("SUCCESS", "REFUND", "PAID")

    override fun prepareRequestPayload(payload: Action): Map<String, JsonElement> {
        return payload.data
    }

    /**
     * Returns null for null input. After decoding, a non-null error code from toErrorCode turns
     * into a failure that carries the message and the decoded result; otherwise the result is
     * wrapped as Success. In both cases it is then mapped to a TerminalResult for the given
     * device.
     */
    override fun toResult(terminalDevice: TerminalDevice, json: JsonElement?): Result<TerminalResult>? {
        if (json == null) return null
        val result = xenJson.decodeFromJsonElement<CashupTerminalResult>(json)

        return (result
            .toErrorCode()
            ?.toResult(result.message, result)
            ?: Result.Success(result))
            .map { it.toTerminalResult(terminalDevice) }
    }

    /**
     * Decodes the same way as toResult but skips the error-code check, so failed responses still
     * produce a TerminalResult.
     */
    override fun toTerminalResult(terminalDevice: TerminalDevice, json: JsonElement?): TerminalResult? {
        if (json == null) return null
        return xenJson.decodeFromJsonElement<CashupTerminalResult>(json).toTerminalResult(terminalDevice)
    }

    override fun transformJsonToResult(json: JsonElement): TerminalResult {
        // Uses the operation's own device instead of a device passed in by the caller.
        return xenJson.decodeFromJsonElement<CashupTerminalResult>(json).toTerminalResult(device)
    }

    /**
     * Matches case-insensitively on a substring, so the first entry in declaration order whose
     * value appears anywhere in the text wins. If no value appears, the result is null.
     */
    override fun toPaymentMethod(value: String): GenericPaymentMethod? {
        return CashupTerminalAction.entries.firstOrNull {
            value.contains(it.value, true)
        }?.toPaymentMethod()
    }

    override fun toServicePayload(
        request: JsonElement,
        json: JsonObject,
        transactions: Transactions,
    ): Pair<String?, JsonElement?> {
        val result = xenJson.decodeFromJsonElement<CashupTerminalResult>(json)

        // A payment request id takes precedence over status, so even a non-success response is
        // reported as "CALLBACK" with the id added.
        if (transactions.paymentRequestId != null) {
            return "CALLBACK" to syncCallback(json, transactions.paymentRequestId)
        }

        // Action lists are checked in this order: payment, then refund, then void. A success
        // status with an unknown action yields a null pair.
        successStatuses.forEach {
            if (it == transactions.status) {
                return when {
                    paymentActions.contains(transactions.action) ->
                        "PAYMENT" to syncCallback(json)

                    refundActions.contains(transactions.action) ->
                        "VOID" to syncCallback(json)

                    voidActions.contains(transactions.action) ->
                        "VOID" to syncCallback(json)

                    else -> null to null
                }
            }
        }
        return null to null
    }

    /**
     * Works on a copy, so the caller's JSON is left unchanged; the response must be a JSON object.
     * response_code is rewritten as a string primitive, so 0 becomes "0", and a missing code
     * becomes JSON null.
     */
    private fun syncCallback(response: JsonElement, paymentRequestID: String? = null): JsonElement {
        val map = response.jsonObject.toMutableMap()
        paymentRequestID?.let {
            map["payment_request_id"] = JsonPrimitive(it)
        }
        map["response_code"] = JsonPrimitive(map["response_code"]?.jsonPrimitive?.contentOrNull)
        return JsonObject(map)
    }

    /**
     * A ULID is used so that order ids sort by creation time as text.
     */
    override fun createOrderID(): String {
        return ULID.nextULID().toString()
    }

    /**
     * Reads the "tid" field as text; the result is null when data or the field is absent.
     */
    override fun terminalID(data: JsonElement?): String? {
        return data?.jsonObject?.get("tid")?.jsonPrimitive?.contentOrNull
    }

    override suspend fun ping(device: TerminalDevice?): Boolean {
        if (device != null && communicationService is UnsupportedCommunicationService) {
            return (communicationService as UnsupportedCommunicationService).ping(device)
        }
        return false
    }

    /**
     * Only the first listed payment method counts. QRIS selects the QRIS action, and anything
     * else, including a missing or unknown method, falls back to CARD.
     */
    override fun onPay(command: Command, data: PayPayload): CashupAction {
        val orderID = command.orderId
        XLogger.debug("Payment Methods: ${data.paymentMethods}")
        val method = data.paymentMethods?.firstOrNull()?.let {
            CashupPaymentMethod.toEnum(it)
        }

        // A missing amount is sent as 0 instead of being rejected.
        val paymentAmount = data.requestAmount?.toInt() ?: 0
        XLogger.debug("Payment amount: $paymentAmount")
        val payment = CashupAction.Payment(
            orderID,
            amount = paymentAmount,
            action = if (method == CashupPaymentMethod.QRIS)
                CashupTerminalAction.QRIS else
                    CashupTerminalAction.CARD,
            paymentRequestID = command.paymentRequestId,
        )
        XLogger.debug("Payment Action: ${payment.data}")

        return payment
    }

    override fun onVoid(command: Command, data: VoidPayload): Action? {
        val method = data.paymentMethod?.let {
            CashupPaymentMethod.toEnum(it)
        }
        XLogger.debug("[onVoid] paymentMethod: $method")
        // QRIS voids are not supported. For other methods, the reference is the part of
        // transactionId before the first "|", so "ABC|123" becomes "ABC"; a missing transactionId
        // gives null.
        return if (method == CashupPaymentMethod.QRIS) {
            UnsupportedAction()
        } else {
            data.transactionId?.split("|")
                ?.first()
                ?.let {
                    // This return exits onVoid directly rather than only the let block.
                    return CashupAction.Void(it)
                }
        }
    }

    override fun onPrintReceipt(command: Command, data: PrintReceiptPayload): Action? {
        return UnsupportedAction()
    }

    override fun onSettlement(command: Command, data: SettlementPayload): Action? {
        return UnsupportedAction()
    }

    /**
     * PAY lists only CARD, even though onPay can build a QRIS payment.
     */
    override fun toActions(commandType: CommandType?): List<TerminalAction> {
        return when (commandType) {
            CommandType.PAY -> listOf(
                CashupTerminalAction.CARD,
            )

            CommandType.VOID -> {
                listOf(CashupTerminalAction.VOID)
            }

            else -> listOf()
        }
    }

    /**
     * No status polling is done; refresh always yields null.
     */
    override suspend fun onRefresh(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?,
    ): Result<TerminalResult>? {
        return null
    }

    override val needVerify: Boolean = true
    /**
     * Declared after its use in toServicePayload, which is fine because that method only runs
     * after construction.
     */
    private val paymentActions = listOf(
        CashupTerminalAction.CARD.value,
        CashupTerminalAction.QRIS.value,
    )

    /**
     * Set through setPrintReceiptEnabled, which also logs the change; nothing in this class reads
     * the flag.
     */
    internal var printReceipt = false
    internal fun setPrintReceiptEnabled(enabled: Boolean) {
        XLogger.debug("[Print Receipt] enabled: $enabled")
        printReceipt = enabled
    }
}
