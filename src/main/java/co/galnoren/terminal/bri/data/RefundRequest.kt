/*
 * Carries a refund's fields as a serializable TransactionsRequestPayload with snake_case keys.
 * payment_method is written as PaymentMethod's plain string, and ref_id, approval_code and
 * batch_no may be null.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.request.TransactionsRequestPayload
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class RefundRequest(
    @SerialName("serial_number")
    val serialNumber: String,
    @SerialName("transaction_date")
    val transactionDate: String,
    val amount: Double,
    val reason: String,
    @SerialName("payment_method")
    val paymentMethod: PaymentMethod,
    @SerialName("refund_id")
    val refundId: String,
    @SerialName("ref_id")
    val refId: String?,
    @SerialName("approval_code")
    val approvalCode: String?,
    @SerialName("batch_no")
    val batchNo: String?,
) : TransactionsRequestPayload()
