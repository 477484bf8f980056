/*
 * Carries one transaction record with its identifiers, raw request and response payload strings,
 * status, and nullable timestamp and sync fields.
 */
package co.galnoren.terminal.core.data

data class Transactions(
    val id: String,
    val transactionId: String,
    val orderId: String?,
    val paymentRequestId: String?,
    val provider: String?,
    val action: String,
    val request_payload: String,
    val response_payload: String,
    val tid: String,
    val status: String,
    val timestamp: Long?,
    val sync_flag: Long?,
    val sync_at: String?,
)
