package co.galnoren.terminal.core.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The result of a terminal action, the same for every provider.
 */
@Serializable
data class TerminalResult(
    @SerialName("order_id") val orderId: String? = null,
    @SerialName("terminal_id") val terminalId: String? = null,
    @SerialName("terminal_reference") val terminalReference: String? = null,
    @SerialName("payment_method") val paymentMethod: String? = null,
    val amount: Double? = null,
    val currency: String? = null,
    @SerialName("transaction_date") val transactionDate: String? = null,
    val status: Status? = null,
)
