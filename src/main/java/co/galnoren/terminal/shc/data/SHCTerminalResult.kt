/*
 * Holds the SHC app's answer and turns it into the gateway's TerminalResult. toErrorCode judges
 * approval from the response code, and toTerminalResult maps the string fields, parses the amount
 * and sets the status from that same judgement.
 */
package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.shc.TerminalSHC
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The txn_map (or first settlement_map entry) the SHC app returns; every value arrives as a string.
 */
@Serializable
data class SHCTerminalResult(
    @SerialName("TransactionType") val transactionType: String? = null,
    @SerialName("ResponseCode") val responseCode: String? = null,
    @SerialName("ResponseDescription") val responseDescription: String? = null,
    @SerialName("TransactionTID") val transactionTID: String? = null,
    @SerialName("PosReference") val posReference: String? = null,
    @SerialName("ProductCode") val productCode: String? = null,
    @SerialName("TransactionAmount") val transactionAmount: String? = null,
    @SerialName("TransactionInvoice") val transactionInvoice: String? = null,
    @SerialName("TransactionRefId") val transactionRefId: String? = null,
    @SerialName("TransactionRRN") val transactionRRN: String? = null,
    @SerialName("TransactionApprovalCode") val transactionApprovalCode: String? = null,
) {
    /** Response code "00" is approved; anything else failed. */
    fun toErrorCode(): ErrorCode? = if (responseCode == "00") null else ErrorCode.TRANSACTION_FAILED

    /**
     * A missing ResponseCode is not "00", so such a result counts as FAILED.
     */
    fun toTerminalResult(): TerminalResult {
        // A missing or non-numeric amount gives null, which also leaves currency null; "12.50"
        // gives 12.5 together with the provider's currency.
        val amount = transactionAmount?.toDoubleOrNull()
        // productCode is used first; without it, the TransactionType string goes through
        // SHCTransactionType.toEnum and its type's name is used, or null if any step yields null.
        return TerminalResult(
            orderId = posReference,
            terminalId = transactionTID,
            // E-wallet transactions are voided by ref ID, card ones by invoice number.
            terminalReference = transactionInvoice ?: transactionRefId,
            paymentMethod = productCode ?: transactionType?.let { SHCTransactionType.toEnum(it) }?.type?.name,
            amount = amount,
            currency = amount?.let { TerminalSHC.terminalProvider.currency },
            status = if (toErrorCode() == null) Status.SUCCESS else Status.FAILED
        )
    }
}
