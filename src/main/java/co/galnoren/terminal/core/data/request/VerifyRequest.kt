/*
 * Payload for TransactionsRequest holding a serial number, payment method and amount, serialized
 * under the names serial_number, payment_method and amount.
 */
package co.galnoren.terminal.core.data.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VerifyRequest(
    @SerialName("serial_number")
    val serialNumber: String,
    @SerialName("payment_method")
    val paymentMethod: String,
    val amount: Double
): TransactionsRequestPayload()
