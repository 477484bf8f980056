/*
 * Carries a pay command's requested amount, accepted payment methods and attempt count, decoded
 * from snake_case JSON keys; missing keys decode as null.
 */
package co.galnoren.terminal.core.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PayPayload(
    @SerialName("request_amount")
    val requestAmount: Double? = null,
    @SerialName("payment_methods")
    val paymentMethods: List<String>? = null,
    @SerialName("attempts")
    override val attempts: Int? = null,
) : CommandPayload
