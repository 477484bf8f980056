package co.galnoren.terminal.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * @property paymentSessionId The ID of a payment session.
 */
@Serializable
data class EDCCancelRequest(
  @SerialName("payment_session_id") val paymentSessionId: String? = null
): BaseRequest
