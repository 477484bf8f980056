/*
 * Maps the backend's simulated-action reply into the provider-neutral TerminalResult, either as a
 * success or as an error.
 */
package co.galnoren.terminal.core.data.response

import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The backend's answer to a simulated action; errorCode is set from the HTTP status when the
 * request fails.
 */
@Serializable
data class SimulationResponse(
    @SerialName("order_id") val orderId: String? = null,
    @SerialName("terminal_id") val terminalId: String? = null,
    @SerialName("terminal_reference") val terminalReference: String? = null,
    @SerialName("payment_method") val paymentMethod: String? = null,
    val amount: Double? = null,
    val currency: String? = null,
    @SerialName("transaction_date") val transactionDate: String? = null,
    val status: Status? = null,
    @SerialName("error_code") val errorCode: ErrorCode? = null,
    val message: String? = null,
) {
    fun toResult(op: TerminalOperation): Result<TerminalResult> {
        // A missing currency falls back to the operation's provider currency. The other fields are
        // copied as they are, nulls included.
        val result = TerminalResult(
            orderId = orderId,
            terminalId = terminalId,
            terminalReference = terminalReference,
            paymentMethod = paymentMethod,
            amount = amount,
            currency = currency ?: op.terminalProvider.currency,
            transactionDate = transactionDate,
            status = status,
        )
        // When errorCode is set, the mapped result still rides along as the error payload. For
        // example, error_code TIMEOUT with message "x" gives Result.Error(result,
        // ErrorData(TIMEOUT, "x")). Without errorCode the message is dropped.
        return errorCode?.let { Result.Error(result, it.toError(message)) } ?: Result.Success(result)
    }
}
