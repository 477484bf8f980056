/*
 * Defines a transactions payload whose properties serialize under the snake_case keys given by
 * SerialName.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.request.TransactionsRequestPayload
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The four nullable identifiers may be null, but serial number, transaction date and payment
 * method are required.
 */
@Serializable
data class VoidRequest(
    @SerialName("payment_request_id") val paymentRequestId: String?,
    @SerialName("serial_number") val serialNumber: String,
    @SerialName("transaction_date") val transactionDate: String,
    @SerialName("payment_method") val paymentMethod: PaymentMethod,
    @SerialName("approval_code") val approvalCode: String?,
    @SerialName("batch_no") val batchNo: String?,
    @SerialName("ref_id") val refId: String?
) : TransactionsRequestPayload()
