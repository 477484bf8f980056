/*
 * Adapts the generic terminal operation flow to BRI EDC terminals, reached through a WebSocket
 * communication service and a Bluetooth service that share resultFlow. Incoming pay, void, settle
 * and print-receipt commands become BRIAction values in the on* methods. doAction runs them
 * through the superclass and, for payment actions whose returned order id differs from the
 * requested one, falls back to checkStatus, which sends a CheckStatus action. Terminal JSON is
 * decoded as BriTerminalResult and mapped into generic results, errors and payment methods.
 * toServicePayload uses the shared action-name lists and success statuses to choose which finished
 * transactions are synced back as PAYMENT, VOID or CALLBACK payloads.
 */
package co.galnoren.terminal.bri

import co.galnoren.terminal.bri.data.BRIAction
import co.galnoren.terminal.bri.data.BRIPayload
import co.galnoren.terminal.bri.data.BRIPaymentMethod
import co.galnoren.terminal.bri.data.BRITerminalAction
import co.galnoren.terminal.bri.data.BriStatus
import co.galnoren.terminal.bri.data.BriTerminalResult
import co.galnoren.terminal.bri.data.ResponsePaymentMethod
import co.galnoren.terminal.bri.data.ServicePaymentMethod
import co.galnoren.terminal.bri.data.formatDateTime
import co.galnoren.terminal.bri.data.toError
import co.galnoren.terminal.bri.data.toOffset
import co.galnoren.terminal.bri.di.getBriBluetoothService
import co.galnoren.terminal.bri.service.BriEDCWebSocketService
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.TimeoutType
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ErrorCode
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
import co.galnoren.terminal.core.di.deviceIPAddress
import co.galnoren.terminal.core.di.getAppModule
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.toJsonPrimitive
import co.galnoren.terminal.core.util.xenJson

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import ulid.ULID
import kotlin.time.Clock

/**
 * Registers the provider as "BRI" with currency "IDR" and the BRI_PORTS list; ping only ever tries
 * the first of those ports.
 */
open class BaseTerminalBRI : TerminalOperation(
    TerminalProvider("BRI", "IDR", BRI_PORTS),
    true,
) {
    /**
     * The retry rule and the WebSocket client are passed as lambdas, so the app module is
     * consulted when the service invokes them rather than once at construction.
     */
    override val communicationService =
        BriEDCWebSocketService(
            resultFlow,
            { getAppModule().retryRule(it) },
            { getAppModule().wssClient() },
        )

    // region Properties

    internal val paymentActions =
        listOf(
            BRITerminalAction.SALE.value,
            BRITerminalAction.CONTACTLESS.value,
            BRITerminalAction.INSTALLMENT.value,
        )

    /**
     * Matched against the stored transaction action string in toServicePayload, and checked only
     * after refundActions has failed to match.
     */
    internal val voidActions =
        listOf(
            BRITerminalAction.VOID.value,
        )

    /**
     * A stored action found here is synced as "VOID" with no approval or reference check, unlike
     * voidActions.
     */
    internal val refundActions =
        listOf(
            BRITerminalAction.REFUND_QRIS.value,
        )

    /**
     * Built on the same resultFlow as communicationService, so results from either transport land
     * in one flow.
     */
    override val bluetooth = getBriBluetoothService(resultFlow)

    /**
     * toServicePayload lowercases the transaction status before the lookup, so only entries whose
     * values are lowercase can match.
     */
    private val successStatuses = listOf(
        BriStatus.SUCCESS.value,
        BriStatus.REFUND.value,
        BriStatus.PAID.value,
    )

    // endregion

    // region Abstract Functions

    override suspend fun checkStatus(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?,
    ): Result<TerminalResult>? {
        // Gives null when the action has no transaction order id, or when neither the argument nor
        // the instance holds a device. Only the four listed actions get a CheckStatus query; any
        // other action yields DATA_NOT_FOUND.
        return payload.transactionOrderID?.let { orderId ->
            if (listOf(
                    BRITerminalAction.CONTACTLESS,
                    BRITerminalAction.CARD_VERIFICATION,
                    BRITerminalAction.SALE,
                    BRITerminalAction.SALE_COMPLETION,
                ).contains(payload.terminalAction)
            ) {
                (device ?: this@BaseTerminalBRI.device)?.let { dvc ->
                    doAction(
                        ActionJob(),
                        BRIAction.CheckStatus(orderId),
                        dvc,
                        orderId = orderId,
                        paymentRequestId = paymentRequestId,
                        isSimulation = (isSimulation ?: this@BaseTerminalBRI.isSimulation),
                    ).also {
                        // The result is held for one second before it is returned to the caller.
                        delay(1000L)
                        XLogger.debug("[onRefresh] ${it.data} ${it.data?.orderId} ${it.error}")
                    }
                }
            } else {
                // Reached for void, refund, settlement, reprint and any other action not in the
                // list above.
                ErrorCode.DATA_NOT_FOUND.toResult()
            }
        }
    }

    /**
     * Runs the base action, then checks the order id for payment actions. For example, a SALE
     * requested for order "A" whose response carries order id null or "B" is replaced by a status
     * check on "A". Non-payment actions always return the base response unchanged.
     */
    override suspend fun doAction(
        actionJob: ActionJob,
        payload: Action,
        device: TerminalDevice?,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        isSynchronize: Boolean,
    ): Result<TerminalResult> =
        super.doAction(
            actionJob,
            payload,
            device,
            orderId,
            paymentRequestId,
            isSimulation,
            isSynchronize,
        ).also { response ->
            payload.terminalAction.toString().let {
                // Compares the action's string form against the raw value strings in
                // paymentActions, so CARD_VERIFICATION and SALE_COMPLETION never trigger the
                // order-id check.
                val isPayment = paymentActions.contains(it)
                XLogger.debug("[isPayment] $it : $isPayment")
                payload.transactionOrderID.let { transactionOrderId ->
                    val resultOrderId = response.data?.orderId
                    XLogger.debug("[Order ID] $transactionOrderId = $resultOrderId")
                    // This return leaves doAction itself, not just the lambda, so the checkStatus
                    // result replaces the original response. A null from checkStatus becomes
                    // DATA_NOT_FOUND.
                    if (isPayment && transactionOrderId != resultOrderId) {
                        return checkStatus(
                            payload,
                            device,
                            paymentRequestId,
                            isSimulation,
                        ) ?: ErrorCode.DATA_NOT_FOUND.toResult()
                    }
                }
            }
        }

    /**
     * A refresh is exactly a status check, with the same null and DATA_NOT_FOUND cases.
     */
    override suspend fun onRefresh(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?,
    ): Result<TerminalResult>? = checkStatus(payload, device, paymentRequestId, isSimulation)

    override fun transformJsonToResult(json: JsonElement): TerminalResult =
        xenJson.decodeFromJsonElement<BriTerminalResult>(json).toTerminalResult()

    /**
     * Builds the base fields (POS address and local time stamp) first. Map plus lets payload.data
     * win on any key collision, so an action can override both.
     */
    override fun prepareRequestPayload(payload: Action): Map<String, JsonElement> {
        // When no IP address is known, the POS address entry is dropped by listOfNotNull rather
        // than sent empty.
        val ipAddress = deviceIPAddress
        val timestamp =
            "time_stamp" to
                JsonPrimitive(
                    formatDateTime(
                        Clock.System.now().toLocalDateTime(
                            TimeZone.currentSystemDefault(),
                        ),
                    ),
                )
        return listOfNotNull(
            ipAddress?.toJsonPrimitive(BRIAction.POS_ADDRESS),
            timestamp,
        ).toMap() + payload.data
    }

    /**
     * Gives null for null JSON. Otherwise toError decides whether the decoded result is an Error
     * or a Success, and both branches carry the same data mapped through toTerminalResult.
     */
    override fun toResult(
        terminalDevice: TerminalDevice,
        json: JsonElement?,
    ): Result<TerminalResult>? =
        json?.let { element ->
            val data = xenJson.decodeFromJsonElement<BriTerminalResult>(element)
            (toError(data)?.let { error -> Result.Error(data, error) } ?: Result.Success(data)).map {
                it.toTerminalResult()
            }
        }

    /**
     * Same decoding as transformJsonToResult, but it tolerates null input by returning null.
     */
    override fun toTerminalResult(
        terminalDevice: TerminalDevice,
        json: JsonElement?,
    ): TerminalResult? =
        json?.let {
            xenJson.decodeFromJsonElement<BriTerminalResult>(json).toTerminalResult()
        }

    /**
     * Picks the first ResponsePaymentMethod whose value appears anywhere in the string, ignoring
     * case, so entry order decides overlapping matches. A string containing the QRIS value maps to
     * QR, BRIZZI to BRIZZI, any other match to CARD, and no match to null.
     */
    override fun toPaymentMethod(value: String): GenericPaymentMethod? =
        ResponsePaymentMethod.entries.firstOrNull { value.contains(it.value, true) }?.let {
            when (it) {
                ResponsePaymentMethod.BRIZZI -> GenericPaymentMethod.BRIZZI
                ResponsePaymentMethod.QRIS -> GenericPaymentMethod.QR
                else -> GenericPaymentMethod.CARD
            }
        }

    /**
     * Returns a sync label with the JSON to send, or null to null when nothing should be synced.
     * Branch order matters: the CHECK_TRX failure test runs first, then any transaction with a
     * payment request id is sent as CALLBACK whatever its status.
     */
    override fun toServicePayload(
        request: JsonElement,
        json: JsonObject,
        transactions: Transactions,
    ): Pair<String?, JsonElement?> {
        val response = xenJson.decodeFromJsonElement<BriTerminalResult>(json)
        XLogger.debug("action: ${response.action} status: ${response.status}")
        // A CHECK_TRX response whose stored transaction status is not a success status is never
        // synced, even when a payment request id is present.
        return if (response.action == BRITerminalAction.CHECK_TRX &&
            !successStatuses.contains(transactions.status.lowercase())
        ) {
            null to null
        } else if (transactions.paymentRequestId != null) {
            "CALLBACK" to syncCallback(transactions, json)
        } else if (successStatuses.contains(transactions.status.lowercase())) {
            // Past this point the status is a success status, and the label depends on which
            // action list holds the stored action string.
            if (paymentActions.contains(transactions.action)) {
                "PAYMENT" to syncCallback(transactions, json)
            } else if (BRITerminalAction.CHECK_TRX.value == transactions.action) {
                "PAYMENT" to syncCallback(transactions, json)
            } else if (refundActions.contains(transactions.action)) {
                "VOID" to syncCallback(transactions, json)
            } else if (voidActions.contains(transactions.action)) {
                // A successful void is synced only when approval or reference id holds something
                // other than "N/A"; when both are "N/A" it is skipped.
                if (listOf(response.approval, response.referenceID).any { it != "N/A" }) {
                    "VOID" to syncCallback(transactions, json)
                } else {
                    null to null
                }
            } else {
                null to null
            }
        } else {
            null to null
        }
    }

    // endregion

    // region Helper Functions

    private fun syncPaymentData(
        transactions: Transactions,
        method: ResponsePaymentMethod,
        response: BriTerminalResult,
        amount: Double,
    ): JsonElement {
        val withQR = method == ResponsePaymentMethod.QRIS
        val pan = response.pan ?: ""
        val trxId = response.transactionID ?: ""
        val trxDate = toApiTransactionDate(response)
        val tId = response.acqTid ?: transactions.tid
        val isCredit = response.isCredit == "true"
        val isOffUs = response.isOffUs == "true"
        val message = response.message ?: ""
        val referenceId = response.referenceID.takeIf { withQR } ?: ""
        val approval = response.approval.takeUnless { withQR } ?: ""
        val batch = response.batchNumber.takeUnless { withQR } ?: ""
        val cardName = response.cardName.takeUnless { withQR }
        val traceNumber = response.traceNumber.takeUnless { withQR } ?: ""
        val cardCategory = response.cardCategory.takeIf { !withQR }
        val referenceNumber = response.referenceNumber ?: ""
        return xenJson.encodeToJsonElement<BRIPayload>(
            BRIPayload(
                tId,
                approvalCode = approval,
                transactionDate = trxDate,
                cardNumber = pan,
                issuingBank = cardName,
                remark = message,
                transactionAmount = amount,
                batchNo = batch,
                traceNo = traceNumber,
                refId = referenceId,
                transactionId = trxId,
                cardPrinciple = cardCategory,
                isCredit = isCredit,
                isOffUs = isOffUs,
                paymentMethod = method,
                netAmount = amount,
                referenceNumber = referenceNumber,
            ),
        )
    }

    /**
     * Ensures the synced JSON carries a usable trx_id. When the key is absent or its content is
     * "N/A", the transaction's order id is written in; otherwise the response is passed through
     * as-is.
     */
    private fun syncCallback(
        transactions: Transactions,
        response: JsonElement,
    ): JsonElement =
        if (
            !response.jsonObject.containsKey("trx_id") ||
            response.jsonObject.getValue("trx_id").jsonPrimitive.contentOrNull == "N/A"
        ) {
            updateJsonObjectValue(response.jsonObject, "trx_id", JsonPrimitive(transactions.orderId))
        } else {
            response
        }

    /**
     * Copies every entry into a new object and then puts the key, so an existing value is
     * overwritten and a missing key is added. The input object is left unmodified.
     */
    fun updateJsonObjectValue(
        jsonObject: JsonObject,
        key: String,
        newValue: JsonElement,
    ): JsonObject {
        return buildJsonObject {
            jsonObject.forEach { (entryKey, entryValue) ->
                put(entryKey, entryValue)
            }
            put(key, newValue)
        }
    }

    /**
     * Turns the terminal's space-separated date and time into a T-separated form and appends the
     * system zone's offset via toOffset. A missing date yields an empty string.
     */
    private fun toApiTransactionDate(response: BriTerminalResult): String =
        response.transactionDate?.replace(" ", "T")?.let { it + TimeZone.currentSystemDefault().toOffset() } ?: ""

    // endregion

    // region Overridden Functions

    override fun getTimeoutType(action: Action) =
        action.paymentMethod.also { XLogger.debug("[action] $it") }?.let {
            // Only a payment method string equal to QR's string form gets the QR timeout; any
            // other value, and a null method, fall back to CARD.
            when (it) {
                GenericPaymentMethod.QR.toString() -> TimeoutType.QR
                else -> TimeoutType.CARD
            }
        } ?: TimeoutType.CARD

    /**
     * Without an order id no action is built. Only the first listed payment method is used,
     * normalised to carry the "ID_" prefix, so "QRIS" and "ID_QRIS" both resolve the same way.
     */
    override fun onPay(
        command: Command,
        data: PayPayload,
    ): Action? =
        command.orderId?.let { orderId ->
            data.paymentMethods?.firstOrNull()
                ?.let {
                    if (it.startsWith("ID_")) {
                        it
                    } else {
                        "ID_$it"
                    }
                }.let {
                    // A missing request amount is sent as 0.
                    val amount = data.requestAmount ?: 0
                    // No payment methods, or an unrecognised one, falls through to a plain Sale
                    // with no explicit method.
                    when (it) {
                        ServicePaymentMethod.ID_INSERT_CARD.value ->
                            BRIAction.Sale(
                                orderId,
                                amount,
                                BRIPaymentMethod.INSERT_CARD,
                            )

                        ServicePaymentMethod.ID_CONTACTLESS.value ->
                            BRIAction.Contactless(
                                orderId,
                                amount,
                            )

                        ServicePaymentMethod.ID_BRIZZI.value ->
                            BRIAction.Sale(
                                orderId,
                                amount,
                                BRIPaymentMethod.BRIZZI,
                            )

                        ServicePaymentMethod.ID_QRIS.value ->
                            BRIAction.Sale(
                                orderId,
                                amount,
                                BRIPaymentMethod.QRIS,
                            )

                        else -> BRIAction.Sale(orderId, amount)
                    }
                }
        }

    /**
     * Needs a transaction id. A QRIS method becomes a QRIS refund keyed by the full id string;
     * every other method, including a missing one (NONE), becomes a card void.
     */
    override fun onVoid(
        command: Command,
        data: VoidPayload,
    ): Action? =
        data.transactionId?.let { transactionId ->
            (data.paymentMethod?.toSaleMethod() ?: BRIPaymentMethod.NONE)
                .let { method ->
                    if (method == BRIPaymentMethod.QRIS) {
                        BRIAction.RefundQris(transactionId, method)
                    } else {
                        // Only the segment before the first "|" is used as the number: "123|abc"
                        // gives 123, while a non-numeric first segment gives 0.
                        BRIAction.Void(
                            transactionId.split("|").firstOrNull()?.toIntOrNull() ?: 0,
                            method,
                        )
                    }
                }
        }

    /**
     * Always produces a settlement; a missing or unknown payment method settles with NONE.
     */
    override fun onSettlement(
        command: Command,
        data: SettlementPayload,
    ): Action =
        BRIAction.Settlement(
            data.paymentMethod
                ?.toSaleMethod() ?: BRIPaymentMethod.NONE,
        )

    /**
     * Reads the terminal id from the acq_tid field, giving null when the data, object or field is
     * missing or the value is JSON null.
     */
    override fun terminalID(data: JsonElement?): String? = data?.jsonObject?.get("acq_tid")?.jsonPrimitive?.contentOrNull

    override suspend fun ping(device: TerminalDevice?): Boolean {
        try {
            val result = communicationService.connectWithMutex(device!!, BRI_PORTS.first(), null)
            // The terminal counts as reachable when the reader declines or the attempt is
            // cancelled for a retry. A plain successful connect still falls through to false, and
            // a cancelled caller gets its cancellation back.
            if (result.error?.code == ErrorCode.DECLINED_BY_READER) {
                return true
            }
        } catch (_: RetryCancellationException) {
            return true
        } catch (e: CancellationException) {
            // Listed ahead of the general Exception catch so a cancelled caller is not reported as
            // an unreachable terminal.
            throw e
        } catch (_: Exception) {
            return false
        }
        return false
    }

    /**
     * Maps each command type to the terminal actions that can satisfy it; types not listed get no
     * actions.
     */
    override fun toActions(commandType: CommandType?): List<TerminalAction> =
        when (commandType) {
            CommandType.PAY ->
                listOf(
                    BRITerminalAction.SALE,
                    BRITerminalAction.CONTACTLESS,
                    BRITerminalAction.CARD_VERIFICATION,
                    BRITerminalAction.INSTALLMENT,
                )

            CommandType.VOID ->
                listOf(
                    BRITerminalAction.VOID,
                    BRITerminalAction.REFUND_QRIS,
                )

            // CHECK_STATUS belongs here because onPrintReceipt answers QRIS receipt requests with
            // a CheckStatus action instead of a reprint.
            CommandType.PRINT_RECEIPT ->
                listOf(
                    BRITerminalAction.REPRINT_ANY,
                    BRITerminalAction.REPRINT_LAST,
                    BRITerminalAction.CHECK_STATUS,
                )

            CommandType.SETTLE ->
                listOf(
                    BRITerminalAction.SETTLEMENT,
                )

            else -> emptyList()
        }

    /**
     * Order ids are fresh ULIDs, so each call yields a new identifier.
     */
    override fun createOrderID(): String = ULID.nextULID().toString()

    /**
     * A QRIS receipt becomes a status check, using the transaction id (or an empty string) as
     * reference number. Otherwise a transaction id selects ReprintAny with its numeric first "|"
     * segment, for example "45|x" gives 45, and a missing id reprints the last receipt.
     */
    override fun onPrintReceipt(
        command: Command,
        data: PrintReceiptPayload,
    ): Action {
        data.paymentMethod?.toSaleMethod()?.let { method ->
            if (method == BRIPaymentMethod.QRIS) {
                return BRIAction.CheckStatus(
                    referenceNumber = data.transactionId ?: "",
                    method = method,
                )
            }
        }
        return data.transactionId?.let {
            BRIAction.ReprintAny(
                it.split("|").firstOrNull()?.toIntOrNull() ?: 0,
                data.paymentMethod?.toSaleMethod() ?: BRIPaymentMethod.NONE,
            )
        } ?: BRIAction.ReprintLast(
            data.paymentMethod?.toSaleMethod() ?: BRIPaymentMethod.NONE,
        )
    }

    // endregion
}
