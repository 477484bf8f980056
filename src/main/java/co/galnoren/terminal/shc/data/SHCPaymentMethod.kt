/*
 * Ties each SHC payment method to the string the terminal uses, to a generic card-or-QR kind and
 * to SHC sale and void transaction types. The companion serves as its serializer, writing that
 * string and reading text back by loose matching, with unmatched text becoming CARD. CARD_PRE_AUTH
 * and CARD_SALE_COMPLETE are companion extension properties that resolve to CARD.
 */
package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.PaymentMethod
import co.galnoren.terminal.core.data.TerminalResult

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = SHCPaymentMethod.Companion::class)
enum class SHCPaymentMethod(
    override val value: String?,
    val category: Category? = null,
) : PaymentMethod {
    CARD(null),
    EWALLET("EWALLET"),
    QR_ALIPAYPLUS("QR_ALIPAYPLUS"),
    QR_BOOST("QR_BOOST"),
    QR_DUITNOW("QR_DUITNOW"),
    QR_FAVE_PAY("QR_FAVEPAY"),
    QR_GRAB_PAY("QR_GRABPAY"),
    QR_MCASH("QR_MCASH"),
    QR_NETS_PAY("QR_NETSPAY"),
    QR_RED_PAY("QR_REDPAY"),
    QR_UNION_PAY("QR_UNIONPAY")
    ;

    /**
     * Card entries map to the generic CARD kind, and every other entry, EWALLET included, counts
     * as QR.
     */
    fun toPaymentMethod(): GenericPaymentMethod {
        return when (this) {
            CARD, CARD_PRE_AUTH, CARD_SALE_COMPLETE -> GenericPaymentMethod.CARD
            else -> GenericPaymentMethod.QR
        }
    }

    /**
     * SHCTransactionType.fromTerminalResult relies on this: card pays with SALE, and any e-wallet
     * or QR method pays with E_WALLET_SALE.
     */
    internal fun toTransactionSaleType(): SHCTransactionType {
        return when (this) {
            CARD -> SHCTransactionType.SALE
            else -> SHCTransactionType.E_WALLET_SALE
        }
    }

    internal fun toTransactionVoidType(): SHCTransactionType {
        return when (this) {
            CARD -> SHCTransactionType.VOID
            CARD_PRE_AUTH -> SHCTransactionType.VOID_PRE_AUTHORIZATION
            CARD_SALE_COMPLETE -> SHCTransactionType.VOID_SALE_COMPLETE
            else -> SHCTransactionType.E_WALLET_VOID
        }
    }

    /**
     * Filter out [SHCPaymentMethod] options that can't be used.
     *
     * Values that can't be used are:
     *  - [CARD]
     *  - [EWALLET]
     *  - [CARD_PRE_AUTH]
     *  - [CARD_SALE_COMPLETE]
     *
     * It will return null if it can't be used.
     * It will return itself if it can be used.
     */
    fun filtered(): SHCPaymentMethod? {
        // Because both aliases equal CARD, only the nine QR entries come back non-null.
        return if (this in listOf(
                CARD,
                EWALLET,
                CARD_PRE_AUTH,
                CARD_SALE_COMPLETE,
            )
        ) {
            null
        } else {
            this
        }
    }

    @Serializable
    enum class Category(val value: String) {
        @SerialName("GENERATE")
        GENERATE("GENERATE"),

        @SerialName("SCAN")
        SCAN("SCAN"),
    }

    companion object : KSerializer<SHCPaymentMethod> {
        override val descriptor: SerialDescriptor = String.serializer().descriptor
        override fun serialize(encoder: Encoder, value: SHCPaymentMethod) {
            // CARD has no value and is written as an empty string, which deserialize reads back as
            // CARD.
            encoder.encodeString(value.value ?: "")
        }

        fun toEnum(value: String): SHCPaymentMethod? {
            // Matches the first entry, in declaration order, whose value or name occurs anywhere
            // in the input, ignoring case; for example "qr_grabpay" contains "QR_GRABPAY" and
            // yields QR_GRAB_PAY, while an empty string contains neither and yields null.
            return entries.find { v ->
                listOfNotNull(v.value, v.name).any {
                    value.contains(it, ignoreCase = true)
                }
            }
        }

        override fun deserialize(decoder: Decoder): SHCPaymentMethod {
            return toEnum(decoder.decodeString()) ?: SHCPaymentMethod.CARD
        }

        /**
         * Determines the payment method of a [TerminalResult], falling back to [CARD].
         */
        fun fromTerminalResult(result: TerminalResult): SHCPaymentMethod {
            // A null payment method searches an empty string, which matches nothing, so CARD is
            // returned.
            return toEnum(result.paymentMethod ?: "") ?: CARD
        }
    }
}
