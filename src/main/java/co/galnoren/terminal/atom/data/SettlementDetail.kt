package co.galnoren.terminal.atom.data

import kotlinx.serialization.Serializable

/**
 * One entry of the Atom app's "Response" array for a settlement.
 */
@Serializable
data class SettlementDetail(
    val totalAmount: String? = null,
    val transDateTime: String? = null,
)
