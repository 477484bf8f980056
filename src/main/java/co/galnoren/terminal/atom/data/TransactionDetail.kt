package co.galnoren.terminal.atom.data

import kotlinx.serialization.Serializable

/**
 * The Atom app's "Response" object for a single transaction.
 */
@Serializable
data class TransactionDetail(
    val invoiceNo: String? = null,
    val cardType: String? = null,
    val totalAmount: String? = null,
    val transDateTime: String? = null,
    val isoResponseCode: String? = null,
)
