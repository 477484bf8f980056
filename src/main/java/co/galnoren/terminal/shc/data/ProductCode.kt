/*
 * Maps payment product codes to payment methods and transaction types, and serializes them as
 * plain strings. Serialization writes each entry's value, and reading matches text against entry
 * values and names, falling back to CARD. The same matching turns a terminal result's payment
 * method into a product code.
 */
package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.data.PaymentMethod
import co.galnoren.terminal.core.data.TerminalResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = ProductCode.Companion::class)
internal enum class ProductCode(
    val value: String?,
    val category: Category? = null,
) {
    CARD(null),
    CARD_PRE_AUTH("PRE_AUTH"),
    CARD_SALE_COMPLETE("SALE_COMPLETE"),
    EWALLET("EWALLET"),
    QR_ALIPAYPLUS("QR_ALIPAYPLUS"),
    QR_BOOST("QR_BOOST"),
    QR_DUITNOW("QR_DUITNOW"),
    QR_FAVE_PAY("QR_FAVEPAY"),
    QR_GRAB_PAY("QR_GRABPAY"),
    QR_MCASH("QR_MCASH"),
    QR_NETS_PAY("QR_NETSPAY"),
    QR_RED_PAY("QR_REDPAY"),
    QR_UNION_PAY("QR_UNIONPAY"),
    ;

    /**
     * The plain card codes and EWALLET map to null; every specific QR wallet maps to itself.
     */
    fun filtered(): ProductCode? {
        return when (this) {
            CARD, EWALLET, CARD_PRE_AUTH, CARD_SALE_COMPLETE -> null
            else -> this
        }
    }

    /**
     * The three card entries give CARD; EWALLET and every QR entry give QR.
     */
    fun toPaymentMethod(): PaymentMethod {
        return when (this) {
            CARD, CARD_PRE_AUTH, CARD_SALE_COMPLETE -> PaymentMethod.CARD
            else -> PaymentMethod.QR
        }
    }

    /**
     * Only CARD gives SALE; every other entry, the pre-auth and sale-complete codes included,
     * gives E_WALLET_SALE.
     */
    internal fun toTransactionSaleType(): SHCTransactionType {
        return when (this) {
            CARD -> SHCTransactionType.SALE
            else -> SHCTransactionType.E_WALLET_SALE
        }
    }

    /**
     * Card entries each get their own void type; everything else gets E_WALLET_VOID.
     */
    internal fun toTransactionVoidType(): SHCTransactionType {
        return when (this) {
            CARD -> SHCTransactionType.VOID
            CARD_PRE_AUTH -> SHCTransactionType.VOID_PRE_AUTHORIZATION
            CARD_SALE_COMPLETE -> SHCTransactionType.VOID_SALE_COMPLETE
            else -> SHCTransactionType.E_WALLET_VOID
        }
    }

    @Serializable
    internal enum class Category(val value: String) {
        GENERATE("GENERATE"),
        SCAN("SCAN"),
    }

    companion object : KSerializer<ProductCode> {
        /**
         * The string descriptor is reused because each entry is written as a single string.
         */
        override val descriptor: SerialDescriptor = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: ProductCode) {
            // CARD has no value, so it writes an empty string, which matches no entry when read
            // back and so falls to the CARD default.
            encoder.encodeString(value.value ?: "")
        }

        // Returns the first entry whose value or name occurs in the text, ignoring case.
        fun toEnum(value: String): ProductCode? {
            // Entries are tried in declaration order, so the text "CARD_PRE_AUTH" yields CARD,
            // whose name is checked first.
            ProductCode.entries.forEach { productCode ->
                val strings = listOfNotNull(productCode.value, productCode.name)
                strings.forEach { if (value.contains(it, true)) return productCode }
            }
            return null
        }

        override fun deserialize(decoder: Decoder): ProductCode {
            return toEnum(decoder.decodeString()) ?: ProductCode.CARD
        }

        fun fromTerminalResult(result: TerminalResult): ProductCode {
            return toEnum(result.paymentMethod ?: "") ?: ProductCode.CARD
        }
    }
}
