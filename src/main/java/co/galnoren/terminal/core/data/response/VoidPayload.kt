/*
 * Holds the decoded fields of a void command's response. The transaction id is also read from any
 * of three alternative JSON keys.
 */
package co.galnoren.terminal.core.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class VoidPayload(
    @JsonNames("transaction_id", "trace_number", "reference_number")
    val transactionId: String? = null,
    @SerialName("payment_method")
    val paymentMethod: String? = null,
    override val attempts: Int? = null
) : CommandPayload
