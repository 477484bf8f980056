/*
 * Serializable request carrying a terminal id, payment method, amount and currency, with
 * snake_case JSON keys for the multi-word fields.
 */
package co.galnoren.terminal.core.data.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because orderId defaults to null, JSON without an order_id key still decodes.
 */
@Serializable
data class SimulationRequest(
    @SerialName("order_id")
    val orderId: String? = null,
    @SerialName("terminal_id")
    val terminalId: String,
    @SerialName("payment_method")
    val paymentMethod: String,
    val amount: Double,
    val currency: String
)
