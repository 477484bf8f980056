/*
 * Carries the transaction id and payment method for a print-receipt command, plus the attempt
 * count that CommandPayload requires.
 */
package co.galnoren.terminal.core.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Besides its own name, transactionId also decodes from the JSON keys transaction_id, trace_number
 * or reff_id, so one class reads several response formats.
 */
@Serializable
data class PrintReceiptPayload(
    @JsonNames("transaction_id", "trace_number", "reff_id")
    val transactionId: String? = null,
    @SerialName("payment_method")
    val paymentMethod: String? = null,
    @SerialName("attempts")
    override val attempts: Int? = null,
) : CommandPayload
