/*
 * Adapts the shared terminal operation flow to SHC terminals. Outgoing actions become SHC request
 * payloads with the amount reshaped to two decimals, and SHC JSON replies are decoded into
 * terminal results or error results. Inbound pay, void and settlement commands are mapped to SHC
 * actions. Replies are routed by payment request id, status and transaction type into callback,
 * payment or void payloads for the service layer. Cancel is only attempted when the communication
 * service is an SHCWebSocketService.
 */
package co.galnoren.terminal.shc

import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ErrorData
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
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.service.TerminalCommunicationService
import co.galnoren.terminal.core.service.UnsupportedCommunicationService
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.shc.data.SHCAction
import co.galnoren.terminal.shc.data.SHCPaymentMethod
import co.galnoren.terminal.shc.data.SHCTerminalResult
import co.galnoren.terminal.shc.data.SHCTransactionType
import co.galnoren.terminal.shc.service.SHCWebSocketService
import co.galnoren.terminal.shc.utils.invoiceNo

import java.math.RoundingMode
import java.util.concurrent.CancellationException

import kotlin.time.Clock

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/*
 *  This is the SHC implementation for payment terminals.
 */

open class BaseTerminalSHC : TerminalOperation(
    terminalProvider = TerminalProvider("SHC", "MYR", SHC_PORTS),
    cancelable = true
) {

    /**
     * With this default service, cancelSession returns null; a real cancel needs a subclass that
     * supplies an SHCWebSocketService.
     */
    override val communicationService: TerminalCommunicationService = UnsupportedCommunicationService()
    override val bluetooth: Nothing? = null

    /**
     * Being a getter, it reflects whatever communicationService a subclass overrides with.
     */
    internal val terminalCommunicationService: TerminalCommunicationService
        get() = communicationService

    /**
     * Successful replies whose action is one of these transaction types are forwarded as PAYMENT
     * by toServicePayload.
     */
    private val paymentActions = listOf(
        SHCTransactionType.SALE.value,
        SHCTransactionType.E_WALLET_SALE.value,
    )

    /**
     * Successful replies for these types are forwarded as VOID.
     */
    private val voidActions = listOf(
        SHCTransactionType.VOID.value,
        SHCTransactionType.E_WALLET_VOID.value,
    )

    /**
     * This list is empty, so the refund branch in toServicePayload never matches.
     */
    private val refundActions = listOf<String>()

    /**
     * A reply with any other status yields a pair of nulls, unless it carries a payment request
     * id.
     */
    private val successStatuses = listOf("SUCCESS", "REFUND", "PAID")

    override suspend fun cancelSession(
        payload: Action,
        device: TerminalDevice?,
        isSimulation: Boolean?
    ): Result<TerminalResult>? = if (communicationService is SHCWebSocketService) {
        XLogger.debug("Cancel:$device")
        (device ?: this.device)?.let {
            // Uses the passed device or else the operation's own device, and yields null when both
            // are null. A new ActionJob is created for the cancel rather than reusing the running
            // action's job.
            doAction(ActionJob(), SHCAction.CancelSession(), it, null, null, isSimulation ?: this.isSimulation)
        }
    } else {
        null
    }

    override fun <T : Action> runAction(
        action: T,
        device: TerminalDevice?,
        isSimulation: Boolean?,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // Delegates to the overload that takes a cancel handler, which runs cancelSession with the
        // same action, device and simulation flag.
        return runAction(action, device, isSimulation, {
            cancelSession(action, device, isSimulation)
        }, callback)
    }

    override suspend fun doAction(
        actionJob: ActionJob,
        payload: Action,
        device: TerminalDevice?,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        isSynchronize: Boolean
    ): Result<TerminalResult> {
        return super.doAction(actionJob, payload, device, orderId, paymentRequestId, isSimulation, isSynchronize)
    }

    override fun transformJsonToResult(json: JsonElement): TerminalResult {
        return xenJson.decodeFromJsonElement(SHCTerminalResult.serializer(), json).toTerminalResult()
    }

    override fun prepareRequestPayload(payload: Action): Map<String, JsonElement>{
        val data = payload.data.toMutableMap()
        // The amount is rewritten only when the request already has a TransactionAmount key. The
        // new value comes from payload.transactionAmount, not from the existing map entry.
        if(data.containsKey("TransactionAmount")){
            // Amount is always sent with exactly two decimal digits
            val amount = payload.transactionAmount.toBigDecimal().setScale(2, RoundingMode.DOWN).toPlainString().split(".")
            // padEnd and substring guarantee exactly two fraction digits.
            val fraction = amount.last().padEnd(2, '0').substring(0, 2)
            data["TransactionAmount"] = JsonPrimitive("${amount.first()}.$fraction")
        }
        return data
    }

    override fun toResult(
        terminalDevice: TerminalDevice,
        json: JsonElement?
    ): Result<TerminalResult>? {
        return json?.let {
            // A non-null error code turns the reply into an error result carrying its description
            // and the decoded reply. Otherwise the reply is wrapped as Success. A null json gives
            // null.
            val shcResult = xenJson.decodeFromJsonElement(SHCTerminalResult.serializer(), it)
            (shcResult.toErrorCode()?.toResult(shcResult.responseDescription, shcResult)
                ?: Result.Success(shcResult)
                    ).map { result ->
                result.toTerminalResult()
            }
        }
    }

    override fun toTerminalResult(terminalDevice: TerminalDevice, json: JsonElement?): TerminalResult?{
        return json?.let {
            xenJson.decodeFromJsonElement(SHCTerminalResult.serializer(), it).toTerminalResult()
        }
    }

    /**
     * Takes the first entry whose value occurs anywhere in the string, ignoring case, and skips
     * entries with a null value. Entry order decides the winner when one value contains another.
     * No match defaults to CARD.
     */
    override fun toPaymentMethod(value: String) =
        SHCPaymentMethod.entries.firstOrNull { method ->
            method.value?.let { value.contains(it, ignoreCase = true) } == true
        }?.toPaymentMethod() ?: GenericPaymentMethod.CARD

    override fun toServicePayload(
        request: JsonElement,
        json: JsonObject,
        transactions: Transactions
    ): Pair<String?, JsonElement?> {
        val transactionType = request.jsonObject["TransactionType"]?.jsonPrimitive?.contentOrNull
        val dataMap = json.toMutableMap().apply {
            // Replies may omit TransactionType, so it is copied from the original request. If the
            // request lacks it too, a JSON null is stored.
            if(!containsKey("TransactionType"))
                this["TransactionType"] = JsonPrimitive(transactionType)
        }
        val shcResponse = JsonObject(dataMap)
        // A payment request id takes precedence over status, so such a reply becomes CALLBACK even
        // when it failed.
        return if(transactions.paymentRequestId != null){
            Pair("CALLBACK", syncCallback(transactions.paymentRequestId!!, shcResponse))
        }
        else if(successStatuses.any { it == transactions.status }) {
            if (paymentActions.contains(transactions.action)) {
                Pair("PAYMENT", shcResponse)
            } else if (refundActions.contains(transactions.action)) {
                Pair("VOID", shcResponse)
            } else if (voidActions.contains(transactions.action)) {
                Pair("VOID", shcResponse)
            } else {
                Pair<String?, JsonElement?>(null, null)
            }
        }else{
            Pair(null, null)
        }
    }

    private fun syncCallback(paymentRequestID: String, response: JsonElement): JsonElement{
        val dataMap = response.jsonObject.toMutableMap().apply {
            // Ids beginning with "ComID_" are not written. Any other id is added as
            // payment_request_id and replaces an existing value.
            if(!paymentRequestID.startsWith("ComID_"))
                this["payment_request_id"] = JsonPrimitive(paymentRequestID)

        }
        return JsonObject(dataMap)
    }

    override fun onVoid(command: Command, data: VoidPayload): SHCAction? {
        // The transaction id is split on "|" and passed to invoiceNo. No void action is produced
        // when the id or the invoice number is null.
        val invoiceNo = data.transactionId?.split("|")?.invoiceNo()
        val shcTransactionType =
            data.paymentMethod?.let { paymentMethod -> SHCTransactionType.entries.firstOrNull { paymentMethod == it.value } }
        return invoiceNo?.let {
            SHCAction.Void(it, shcTransactionType?.toVoidType() ?: SHCTransactionType.VOID)
        }
    }

    override fun onPay(command: Command, data: PayPayload): SHCAction {
        XLogger.debug("Payment Methods: ${data.paymentMethods}")
        // A command without an order id gets a generated timestamp id.
        val orderId = command.orderId ?: createOrderID()
        // Only the first payment method is considered. It is matched against enum names, unlike
        // toPaymentMethod, which matches values. A missing request amount is sent as 0.0.
        val productType = data.paymentMethods?.firstOrNull()?.let { paymentMethod -> SHCPaymentMethod.entries.firstOrNull { paymentMethod.contains(it.name, ignoreCase = true) } }
        XLogger.debug("Product Type: $productType")
        return SHCAction.Sale(orderId, data.requestAmount ?: 0.0, productType)
    }

    override fun onPrintReceipt(command: Command, data: PrintReceiptPayload): Action {
        return UnsupportedAction()
    }

    override fun onSettlement(command: Command, data: SettlementPayload): Action {
        val paymentType = data.paymentMethod?.let { SHCPaymentMethod.toEnum(it) }
        // A null, unknown or CARD payment method gives a card settlement. Any other recognised
        // method gives an e-wallet settlement.
        return if(paymentType != null && paymentType != SHCPaymentMethod.CARD){
            SHCAction.SettlementEWallet()
        }else {
            SHCAction.Settlement()
        }
    }

    override fun terminalID(data: JsonElement?): String? {
        // Array replies have no terminal id and give null. Objects read TransactionTID.
        return data?.let { json ->
            if(json is JsonArray) null
            else json.jsonObject["TransactionTID"]?.jsonPrimitive?.contentOrNull
        }
    }

    override suspend fun ping(device: TerminalDevice?): Boolean{
        return try {
            // A connect still pending after 3 seconds gives null, so the terminal counts as
            // unreachable. A retry cancellation still counts as reachable; the caller's own
            // cancellation is passed on.
            val result = withTimeoutOrNull(3000L) {
                // A null device makes the block return null, so ping reports false. Only the first
                // SHC port is tried.
                device?.let { communicationService.connectWithMutex(it, SHC_PORTS.first(), null) }
            }
            result?.data != null
        }catch (e: RetryCancellationException){
            true
        }catch (e: CancellationException){
            throw e
        }catch (e: Exception){
            false
        }
    }

    override fun toActions(commandType: CommandType?): List<TerminalAction> {
        // Only PAY and VOID map to transaction types. Every other command, including null, gives
        // an empty list.
        return when(commandType){
            CommandType.PAY -> listOf(SHCTransactionType.SALE)
            CommandType.VOID -> listOf(SHCTransactionType.VOID)
            else -> emptyList()
        }
    }

    override fun createOrderID() : String{
        // The id is a 12-digit UTC timestamp at second resolution, so two calls within the same
        // second return the same id.
        val format = LocalDateTime.Format { byUnicodePattern("yyMMddHHmmss") }

        return Clock.System.now()
            .toLocalDateTime(TimeZone.UTC).format(format)
    }

    override suspend fun onRefresh(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?
    ): Result<TerminalResult>? {
        // Refresh always returns null for SHC.
        return null
    }
}
