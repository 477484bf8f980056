/*
 * Decodes an NTT terminal's JSON reply and translates it for the shared terminal layer.
 * toTerminalResult gives a TerminalResult whose status is SUCCESS only for response code 00, which
 * is what isSuccess checks, and toErrorCode maps the same code to an ErrorCode. The toRaw
 * extensions encode either result type back to JSON through the shared prettyJson instance.
 */
package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.prettyJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Checks whether the [TerminalResult] indicates a successful operation.
 */
public fun TerminalResult.isSuccess(): Boolean {
    // Depends only on status, so for converted NTT replies it is true exactly when the response
    // code was 00.
    return status == Status.SUCCESS
}

/**
 * Formats this [NTTTerminalResult] result as a JSON string
 */
public fun NTTTerminalResult.toRaw(): String {
    return prettyJson.encodeToString(NTTTerminalResult.serializer(), this)
}

/**
 * Formats this [TerminalResult] result as a JSON string
 */
public fun TerminalResult.toRaw(): String {
    return prettyJson.encodeToString(TerminalResult.serializer(), this)
}

/**
 * Every field is nullable with a null default, so absent keys decode to null. trade_type goes
 * through NTTPaymentMethod's own serializer, which turns unmatched strings into CARD, while
 * transaction_type uses the default enum serializer by constant name.
 */
@Serializable
data class NTTTerminalResult(
    @SerialName("pos_ref_no")
    val posRefNo: String? = null,
    @SerialName("transaction_type")
    val transactionType: NTTTransactionType? = null,
    @SerialName("trade_type")
    val tradeType: NTTPaymentMethod? = null,
    @SerialName("amount")
    val amount: Double? = null,
    @SerialName("response_code")
    val responseCode: String? = null,
    @SerialName("response_msg")
    val responseMsg: String? = null,
    @SerialName("terminal_id")
    val terminalId: String? = null,
    @SerialName("merchant_id")
    val merchantId: String? = null,
    @SerialName("transaction_id")
    val transactionId: String? = null,
    @SerialName("invoice_no")
    val invoiceNo: String? = null,
    @SerialName("card_no")
    val cardNo: String? = null,
    @SerialName("card_type")
    val cardType: String? = null,
    @SerialName("card_approval_code")
    val cardApprovalCode: String? = null,
    @SerialName("ipp_term")
    val ippTerm: String? = null,
    @SerialName("monthly_due")
    val monthlyDue: Double? = null,
    @SerialName("total_due")
    val totalDue: Double? = null,
    @SerialName("payment_date")
    val paymentDate: String? = null
) {
    /**
     * The invoice number becomes terminalReference, and currency is THB only when an amount is
     * present. paymentMethod is the enum constant name, so it is ALIPAY_PLUS rather than the wire
     * value ALIPAY+. Any response code other than 00, null included, gives FAILED.
     */
    fun toTerminalResult(): TerminalResult {
        return TerminalResult(
            orderId = posRefNo,
            terminalId = terminalId,
            terminalReference = invoiceNo,
            paymentMethod = tradeType?.toString(),
            amount = amount,
            currency = amount?.let { "THB" },
            transactionDate = paymentDate,
            status = if (responseCode == "00") Status.SUCCESS else Status.FAILED
        )
    }

    /**
     * Code 00 yields null to match the SUCCESS status. Several codes share one error, such as 04
     * and 05, and any unlisted or null code gives UNKNOWN_ERROR.
     */
    fun toErrorCode(): ErrorCode? = when (this.responseCode) {
        "00" -> null // Success
        "01", "02" -> ErrorCode.DECLINED_BY_ISSUER
        "03" -> ErrorCode.INVALID_REQUEST
        "04" -> ErrorCode.DECLINED_BY_READER
        "05" -> ErrorCode.DECLINED_BY_READER
        "12" -> ErrorCode.INVALID_REQUEST
        "13" -> ErrorCode.INVALID_REQUEST
        "14" -> ErrorCode.INVALID_CARD
        "19" -> ErrorCode.INVALID_REQUEST
        "25" -> ErrorCode.DATA_NOT_FOUND
        "30" -> ErrorCode.INVALID_REQUEST
        "31" -> ErrorCode.DECLINED_BY_ISSUER
        "41" -> ErrorCode.STOLEN_CARD
        "51" -> ErrorCode.INSUFFICIENT_FUNDS
        "54" -> ErrorCode.CARD_EXPIRED
        "55" -> ErrorCode.WRONG_PIN
        "58" -> ErrorCode.TRANSACTION_FAILED
        "75" -> ErrorCode.PIN_TRIES_EXCEEDED
        "77" -> ErrorCode.RECONCILE_ERROR
        "78" -> ErrorCode.ORIGINAL_TRANSACTION_NOT_FOUND
        "80" -> ErrorCode.BAD_BATCH_NUMBER
        "89" -> ErrorCode.TID_NOT_MATCH
        "90" -> ErrorCode.ORIGINAL_TRANSACTION_NOT_FOUND
        "91" -> ErrorCode.ISSUER_INOPERATIVE
        "92" -> ErrorCode.UNABLE_TO_ROUTE
        "93" -> ErrorCode.ACTION_CANNOT_BE_COMPLETED
        "94" -> ErrorCode.DUPLICATED
        "95" -> ErrorCode.RECONCILE_ERROR
        "96" -> ErrorCode.INTERNAL_SERVER_ERROR
        "ER" -> ErrorCode.ILLEGAL_PARAMETER
        "NA" -> ErrorCode.SERVICE_UNAVAILABLE
        "NE" -> ErrorCode.DATA_NOT_FOUND
        "TO" -> ErrorCode.TIMEOUT
        "UC" -> ErrorCode.CANCELLED
        "VD" -> ErrorCode.VOID_FAILED
        else -> ErrorCode.UNKNOWN_ERROR
    }
}
