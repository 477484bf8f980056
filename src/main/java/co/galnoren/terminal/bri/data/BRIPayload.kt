package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.request.TransactionsRequestPayload
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the payload structure for BRI transaction requests.
 */
@Serializable
internal data class BRIPayload(
    @SerialName("serial_number")
    val serialNumber: String,
    @SerialName("merchant_name")
    val merchantName: String? = null,
    @SerialName("transaction_date")
    val transactionDate: String,
    @SerialName("card_number")
    val cardNumber: String,
    @SerialName("card_principle")
    val cardPrinciple: String?,
    @SerialName("remark")
    val remark: String,
    @SerialName("settlement_amount")
    val settlementAmount: Double? = null,
    @SerialName("transaction_amount")
    val transactionAmount: Double,
    @SerialName("approval_code")
    val approvalCode: String,
    @SerialName("batch_no")
    val batchNo: String,
    @SerialName("trace_no")
    val traceNo: String,
    @SerialName("ref_id")
    val refId: String,
    @SerialName("mdr")
    val mdr: Double? = null,
    @SerialName("mdr_amount")
    val mdrAmount: Double? = null,
    @SerialName("net_amount")
    val netAmount: Double,
    @SerialName("payment_method")
    val paymentMethod: ResponsePaymentMethod,
    @SerialName("issuing_bank")
    val issuingBank: String?,
    @SerialName("is_credit")
    val isCredit: Boolean,
    @SerialName("is_off_us")
    val isOffUs: Boolean,
    @SerialName("transaction_id")
    val transactionId: String,
    @SerialName("reference_number")
    val referenceNumber: String
) : TransactionsRequestPayload()
