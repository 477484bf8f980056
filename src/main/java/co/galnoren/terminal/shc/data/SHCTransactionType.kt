/*
 * Enumerates the numeric transaction codes the SHC terminal uses, each serialized and printed as
 * its code and paired with the payment method it applies to, which is null for SETTLEMENT. The
 * companion parses codes back and picks a sale type from a result's payment method string through
 * SHCPaymentMethod.
 */
package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.data.TerminalResult

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SHCTransactionType(
    val value: String,
    val type: SHCPaymentMethod?,
) : TerminalAction {
    @SerialName("0")
    TERMINATE_SESSION("0", SHCPaymentMethod.CARD),

    @SerialName("1")
    SALE("1", SHCPaymentMethod.CARD),

    @SerialName("2")
    VOID("2", SHCPaymentMethod.CARD),

    @SerialName("3")
    SETTLEMENT("3", null),

    @SerialName("4")
    PRE_AUTHORIZATION("4", SHCPaymentMethod.CARD_PRE_AUTH),

    @SerialName("5")
    SALE_COMPLETE("5", SHCPaymentMethod.CARD_SALE_COMPLETE),

    @SerialName("6")
    VOID_PRE_AUTHORIZATION("6", SHCPaymentMethod.CARD_PRE_AUTH),

    @SerialName("7")
    E_WALLET_SALE("7", SHCPaymentMethod.EWALLET),

    @SerialName("8")
    E_WALLET_VOID("8", SHCPaymentMethod.EWALLET),

    @SerialName("9")
    E_WALLET_SETTLEMENT("9", SHCPaymentMethod.EWALLET),

    @SerialName("10")
    VOID_SALE_COMPLETE("10", SHCPaymentMethod.CARD_SALE_COMPLETE),

    @SerialName("11")
    MOTO_SALE("11", SHCPaymentMethod.CARD),

    @SerialName("12")
    EPP_SALE("12", SHCPaymentMethod.CARD),
    ;

    /**
     * Printing an entry yields its numeric code, such as "7" for E_WALLET_SALE.
     */
    override fun toString(): String {
        return value
    }

    internal fun toVoidType(): SHCTransactionType {
        return when (this) {
            // An e-wallet sale or void is voided as E_WALLET_VOID, and every other type, pre-auth
            // and sale-complete included, is voided as VOID.
            E_WALLET_SALE, E_WALLET_VOID -> E_WALLET_VOID
            else -> VOID
        }
    }

    companion object {
        fun toEnum(value: String): SHCTransactionType? {
            // Unlike SHCPaymentMethod.toEnum, this needs an exact, case-insensitive match, so "07"
            // finds nothing.
            return entries.find { it.value.equals(value, true) }
        }

        /**
         * Determines the sale transaction type from the payment method of a [TerminalResult],
         * falling back to [SALE].
         */
        fun fromTerminalResult(result: TerminalResult): SHCTransactionType {
            // For example "QR_BOOST" gives E_WALLET_SALE, while a null or unmatched method gives
            // SALE.
            return SHCPaymentMethod
                .toEnum(result.paymentMethod ?: "")
                ?.toTransactionSaleType() ?: SALE
        }
    }
}
