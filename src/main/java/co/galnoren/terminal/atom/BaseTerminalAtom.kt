/*
 * Adapts the Atom terminal to the shared TerminalOperation contract in both directions. Incoming
 * pay, void, print-receipt and settlement commands become AtomAction requests, and terminal JSON
 * is decoded as AtomTerminalResult before it is converted to a TerminalResult. toServicePayload
 * routes callback JSON by payment request ID, then by status and transaction action. Missing order
 * IDs fall back to a UTC timestamp from createOrderID.
 */
package co.galnoren.terminal.atom

import co.galnoren.terminal.atom.data.AtomAction
import co.galnoren.terminal.atom.data.AtomTerminalResult
import co.galnoren.terminal.atom.data.AtomTransactionType
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalProvider
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.Transactions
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

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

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
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Base implementation of the Atom payment terminal.
 * Handles payment, void, settlement, and print receipt commands.
 * Manages JSON serialization/deserialization and command routing.
 */
open class BaseTerminalAtom : TerminalOperation(
    TerminalProvider(
        "ATOM",
        "VND",
        ATOM_PORTS
    ),
    false
) {

    /** Bluetooth is not supported by Atom; always null. */
    override val bluetooth: Nothing? = null

    override val needVerify: Boolean = false

    /**
     * ping only delegates when this is an UnsupportedCommunicationService; any other service type
     * makes ping return false unless ping is overridden.
     */
    override val communicationService: TerminalCommunicationService = UnsupportedCommunicationService()

    /** Transaction actions classified as payments. */
    private val paymentActions: List<String> = listOf(
        AtomTransactionType.SALE.value,
        AtomTransactionType.PAYMENT_QR.value
    )

    /** Transaction actions classified as void. */
    private val voidActions: List<String> = listOf(
        AtomTransactionType.VOID.value
    )

    /** Transaction actions classified as refund. */
    private val refundActions: List<String> = listOf()

    /** Statuses considered successful. */
    private val successStatuses: List<String> = listOf("SUCCESS", "REFUND", "PAID")

    /**
     * Converts using the inherited device property, unlike toResult and toTerminalResult, which
     * take the device as an argument.
     */
    override fun transformJsonToResult(json: JsonElement): TerminalResult {
        return xenJson.decodeFromJsonElement<AtomTerminalResult>(json)
            .toTerminalResult(device)
    }

    override fun prepareRequestPayload(payload: Action): Map<String, JsonElement> {
        // The action's data map is sent as is, with no Atom-specific reshaping.
        return payload.data
    }

    /**
     * A null json gives null. Otherwise, an error code derived from the decoded result yields an
     * error Result carrying the ISO response code and the payload, and no error code yields
     * Success. The chosen Result then goes through map to become a TerminalResult for
     * terminalDevice.
     */
    override fun toResult(terminalDevice: TerminalDevice, json: JsonElement?): Result<TerminalResult>? =
        json?.let {
            val result = xenJson.decodeFromJsonElement<AtomTerminalResult>(it)
            (result.toErrorCode()?.toResult(
                isoResponseCode = result.transactionDetail?.isoResponseCode,
                payload = result
            ) ?: Result.Success(result)).map { it.toTerminalResult(terminalDevice) }
        }

    override fun toTerminalResult(terminalDevice: TerminalDevice, json: JsonElement?): TerminalResult? =
        json?.let {
            xenJson.decodeFromJsonElement<AtomTerminalResult>(it)
                .toTerminalResult(terminalDevice)
        }

    /**
     * Picks the first AtomTransactionType, in declaration order, whose value occurs anywhere in
     * the string, ignoring case.
     */
    override fun toPaymentMethod(value: String): GenericPaymentMethod? =
        AtomTransactionType.entries.find { value.contains(it.value, true) }?.toPaymentMethod()

    override fun toServicePayload(
        request: JsonElement,
        json: JsonObject,
        transactions: Transactions
    ): Pair<String?, JsonElement?> {
        // Fails early on a payload that is not an AtomTerminalResult.
        xenJson.decodeFromJsonElement<AtomTerminalResult>(json)
        // A present paymentRequestId takes priority over every status check, so such a callback is
        // always tagged "CALLBACK".
        transactions.paymentRequestId?.let {
            return "CALLBACK" to syncCallback(it, json)
        }
        XLogger.debug("Transaction Status: ${transactions.status}")
        XLogger.debug("Action: ${transactions.action}")
        XLogger.debug("Pay actions: $paymentActions")
        // The status must exactly match one of successStatuses, case included. The action then
        // decides between "PAYMENT" and "VOID", and an unmatched status or action yields a pair of
        // nulls.
        return successStatuses.find { it == transactions.status }?.let {
            if (paymentActions.contains(transactions.action)) {
                "PAYMENT" to json
            } else if (refundActions.contains(transactions.action)) {
                "VOID" to json
            } else if (voidActions.contains(transactions.action)) {
                "VOID" to json
            } else {
                null to null
            }
        } ?: (null to null)
    }

    /**
     * Copies every top-level field and sets payment_request_id, replacing any existing value.
     * Throws if the response is not a JSON object.
     */
    private fun syncCallback(paymentRequestID: String, response: JsonElement): JsonElement {
        val fields = response.jsonObject.toMutableMap()
        fields["payment_request_id"] = JsonPrimitive(paymentRequestID)
        return JsonObject(fields)
    }

    override fun onVoid(command: Command, data: VoidPayload): AtomAction? =
        data.transactionId?.split("|")?.lastOrNull()?.let {
            AtomAction.Void(command.orderId, it)
        }


    override fun onPay(command: Command, data: PayPayload): AtomAction? {
        // Order ID precedence is orderId, then referenceId, then a fresh timestamp.
        val orderID = command.orderId ?: command.referenceId ?: createOrderID()
        XLogger.debug("Payment Methods: ${data.paymentMethods}")
        // Only the first payment method is considered. It matches the first type whose
        // paymentMethod name appears in it, ignoring case. Without a match, payment stays null and
        // no action is produced.
        val paymentType = data.paymentMethods?.firstOrNull()?.let { transactionType ->
            AtomTransactionType.entries.firstOrNull {
                (it.paymentMethod?.name?.let { paymentMethod ->
                    transactionType.contains(
                        paymentMethod,
                        true
                    )
                } ?: false)
            }
        }

        val payment = paymentType?.let {
            // A missing request amount is sent as 0.
            val amount = data.requestAmount?.toInt() ?: 0
            XLogger.debug("Payment amount: $amount")
            AtomAction.Payment(
                orderID = orderID,
                amount = amount,
                action = it
            )
        }
        XLogger.debug("Payment Action: ${payment?.data}")

        return payment
    }

    override fun onPrintReceipt(command: Command, data: PrintReceiptPayload): Action {
        val orderID = command.orderId
        // orderId is passed through even when null; there is no timestamp fallback here, unlike
        // pay and settlement.
        return AtomAction.PrintReceipt(orderID, data.transactionId)
    }

    override fun onSettlement(command: Command, data: SettlementPayload): Action {
        return AtomAction.Settlement(command.orderId ?: createOrderID())
    }

    @OptIn(ExperimentalTime::class)
    override fun createOrderID(): String =
        Clock.System.now().toLocalDateTime(TimeZone.UTC).format(
            LocalDateTime.Format {
                // Produces a 12-digit UTC stamp at one-second resolution, so two calls within the
                // same second return the same ID.
                byUnicodePattern("yyMMddHHmmss")
            }
        )

    /**
     * Returns null when data is null, the key is absent, or its value is JSON null. Throws if data
     * is not an object or the value is not a primitive.
     */
    override fun terminalID(data: JsonElement?): String? =
        data?.jsonObject?.get("terminal_id")?.jsonPrimitive?.contentOrNull

    /**
     * Refresh is not supported, and callers always get null.
     */
    override suspend fun onRefresh(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?
    ): Result<TerminalResult>? = null

    override suspend fun ping(device: TerminalDevice?): Boolean =
        device?.let { (communicationService as? UnsupportedCommunicationService)?.ping(it) } ?: false

    /**
     * Only PAY and VOID map to Atom actions; every other command type, including null, yields an
     * empty list.
     */
    override fun toActions(commandType: CommandType?): List<TerminalAction> {
        return when (commandType) {
            CommandType.PAY -> listOf(AtomTransactionType.SALE, AtomTransactionType.PAYMENT_QR)
            CommandType.VOID -> listOf(AtomTransactionType.VOID)
            else -> listOf()
        }
    }

}
