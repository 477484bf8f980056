/*
 * Turns a BRI terminal's JSON reply into the shared TerminalResult model. parseBriResponse first
 * checks the raw text for known error phrases, then decodes it into a JsonElement and a
 * BriTerminalResult and passes that to toError to choose between Error and Success.
 * toTerminalResult maps the terminal's status, payment method, references, amount and date into
 * the common fields. Settlement replies leave the reference, amount and currency empty. isSuccess
 * and toRaw give the same checks and serialization for both the BRI model and the shared model.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.addDeviceOffset
import co.galnoren.terminal.core.util.prettyJson
import co.galnoren.terminal.core.util.toDateWithT
import co.galnoren.terminal.core.util.xenJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Every field is nullable with a null default, so keys missing from the reply decode as null, and
 * SerialName maps the terminal's snake_case keys.
 */
@Serializable
internal data class BriTerminalResult(
    @SerialName("acq_mid") val acqMid: String? = null,
    @SerialName("acq_tid") val acqTid: String? = null,
    val action: BRITerminalAction? = null,
    val amount: String? = null,
    val approval: String? = null,
    @SerialName("batch_number") val batchNumber: String? = null,
    @SerialName("card_category") val cardCategory: String? = null,
    @SerialName("card_name") val cardName: String? = null,
    @SerialName("card_type") val cardType: String? = null,
    @SerialName("edc_address") val edcAddress: String? = null,
    @SerialName("is_credit") val isCredit: String? = null,
    @SerialName("is_off_us") val isOffUs: String? = null,
    val method: ResponsePaymentMethod? = null,
    @SerialName("msg") val message: String? = null,
    val pan: String? = null,
    @SerialName("reff_id") val referenceID: String? = null,
    @SerialName("periode") val period: String? = null,
    val plan: String? = null,
    @SerialName("pos_address") val posAddress: String? = null,
    @SerialName("rc") val responseCode: String? = null,
    @SerialName("reference_number") val referenceNumber: String? = null,
    val status: BriStatus? = null,
    @SerialName("trace_number") val traceNumber: String? = null,
    @SerialName("transaction_date") val transactionDate: String? = null,
    @SerialName("trx_id") val transactionID: String? = null,
) {
    fun toTerminalResult(): TerminalResult {
        val payMethod = method?.toPaymentMethod()
        // QRIS payments report their two reference fields, and all other methods report trace and
        // approval numbers. A null part is printed as "null" by the template, so a null trace
        // number with approval "123" gives "null|123".
        val payMethodDetail =
            if (method == ResponsePaymentMethod.QRIS) "$referenceID|$referenceNumber" else "$traceNumber|$approval"
        // A null transactionDate skips the whole chain and gives an empty string.
        val formattedTime = transactionDate?.toDateWithT()
            ?.also { XLogger.debug("[transactionDate] $action ${method}") }
            ?.let { time ->
                if(action == BRITerminalAction.SALE || action == BRITerminalAction.CONTACTLESS) {
                    // Insert-card sale and contactless results get a fixed +07:00 suffix, and
                    // every other case gets the device offset. The methods are compared by their
                    // value because they come from different enum types.
                    if(method?.value != BRIPaymentMethod.INSERT_CARD.value) time.addDeviceOffset() else "${time}+07:00"
                } else {
                    time.addDeviceOffset()
                }
            }
            ?: ""
        val status = when (status) {
            // A success-like status is downgraded to FAILED when a real method is present but
            // batch, approval and reference all read "N/A". For example, PAID with QRIS and three
            // "N/A" values gives FAILED, while the same values with method NA or null give
            // SUCCESS.
            BriStatus.SUCCESS, BriStatus.REFUND, BriStatus.PAID -> if (!(method == ResponsePaymentMethod.NA || method == null) && listOf(
                    batchNumber,
                    approval,
                    referenceID
                ).all { it == "N/A" }
            ) Status.FAILED else Status.SUCCESS

            BriStatus.FAILED, BriStatus.UNPAID, BriStatus.NOT_FOUND -> Status.FAILED
            BriStatus.UNKNOWN, null -> Status.UNKNOWN
        }
        // Settlement results carry no per-payment reference, amount or currency, so those fields
        // are null.
        return TerminalResult(
            orderId = transactionID,
            terminalId = acqTid,
            terminalReference = if (action == BRITerminalAction.SETTLEMENT) null else payMethodDetail,
            paymentMethod = payMethod?.toString(),
            amount = if (action == BRITerminalAction.SETTLEMENT) null else amount?.toDoubleOrNull(),
            currency = if (action == BRITerminalAction.SETTLEMENT) null else "IDR",
            transactionDate = formattedTime,
            status = status
        )
    }
}

/**
 * These are plain substring checks run in order, and the first match wins. The phrases are found
 * anywhere in the text, including inside a JSON body.
 */
fun String.parseBriResponse(): Result<JsonElement> {
    try {
        return if (this.contains("Unauthorized")) {
            ErrorCode.INVALID_CREDENTIAL.toResult(this)
        } else if (this.contains("Data tidak sesuai")) {
            ErrorCode.INVALID_REQUEST.toResult(this)
        } else if (this.contains("EDC Sedang sibuk")) {
            ErrorCode.TERMINAL_BUSY.toResult(this)
        } else {
            val json = xenJson.decodeFromString<JsonElement>(this)
            val briTerminalResult = xenJson.decodeFromJsonElement<BriTerminalResult>(json)
            val errorData = toError(briTerminalResult)

            if (errorData != null) {
                Result.Error(
                    data = json,
                    error = errorData
                )
            } else {
                Result.Success(
                    data = json
                )
            }
        }
    } catch (e: Exception) {
        XLogger.error(e)
        return ErrorCode.INVALID_REQUEST.toResult(message = "Failed to parse the response - ${e.message}")
    }
}

internal fun BriTerminalResult.isSuccess(): Boolean {
    // Success here depends only on whether BriStatus.successStatusList contains the status. It
    // ignores the N/A downgrade that toTerminalResult applies.
    return BriStatus.successStatusList.contains(status)
}

fun TerminalResult.isSuccess(): Boolean {
    return status == Status.SUCCESS
}

internal fun BriTerminalResult.toRaw(): String {
    return prettyJson.encodeToString(this)
}

fun TerminalResult.toRaw(): String {
    return prettyJson.encodeToString(this)
}
