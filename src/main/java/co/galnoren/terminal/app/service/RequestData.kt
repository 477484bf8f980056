/*
 * Carries the JSON body of a terminal payment request, with snake_case keys mapped to properties;
 * every field is optional and is null when the key is absent.
 */
package co.galnoren.terminal.app.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestData(
    @SerialName("order_id")
    val orderId: String? = null,
    @SerialName("terminal_id")
    val terminalId: String? = null,
    @SerialName("terminal_reference")
    val terminalReference: String? = null,
    @SerialName("payment_method")
    val paymentMethod: String? = null,
    @SerialName("request_amount")
    val requestAmount: Double? = null,
)
