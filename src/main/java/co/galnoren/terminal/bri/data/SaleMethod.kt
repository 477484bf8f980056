/*
 * Names the sale methods sent to the BRI terminal as strings and serializes them as a bare string.
 * It converts to and from the core GenericPaymentMethod. String lookups go through toEnum, and
 * lookups by core method name go through fromPaymentMethod.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.GenericPaymentMethod
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = SaleMethod.Companion::class)
enum class SaleMethod(val value: String? = null) {
    QRIS("qris"),
    BRIZZI("brizzi"),

    // SALE
    PURCHASE("purchase"),

    // SALE CONTACT-LESS
    PURCHASE_CONTACTLESS("purchase"),

    // CARD VERIFICATION
    CARD_VERIFICATION("Card Verification"),

    // Corner case
    NA("N/A"), NONE;

    /**
     * NONE has no value, so it prints its constant name instead.
     */
    override fun toString() = value ?: super.toString()

    fun toPaymentMethod(): GenericPaymentMethod? = when (this) {
        QRIS -> GenericPaymentMethod.QR
        BRIZZI -> GenericPaymentMethod.BRIZZI
        PURCHASE -> GenericPaymentMethod.CARD
        PURCHASE_CONTACTLESS -> GenericPaymentMethod.CARD
        CARD_VERIFICATION -> GenericPaymentMethod.CARD
        NA -> null
        NONE -> null
    }

    companion object : KSerializer<SaleMethod> {
        override val descriptor = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: SaleMethod) {
            encoder.encodeString(value.toString())
        }

        fun toEnum(value: String): SaleMethod {
            // Case is ignored, and lastOrNull makes the later of two equal values win, so
            // "purchase" resolves to PURCHASE_CONTACTLESS and never to PURCHASE. NONE's null value
            // matches nothing, so unmatched input becomes NA.
            return entries.lastOrNull { it.value?.lowercase() == value.lowercase() } ?: NA
        }

        override fun deserialize(decoder: Decoder): SaleMethod {
            val value = decoder.decodeString()
            return toEnum(value)
        }

        fun fromPaymentMethod(methodName: String): SaleMethod {
            // The name must equal a constant's name exactly, and anything else returns NONE rather
            // than NA. The when has no else branch, so any new GenericPaymentMethod constant must
            // also be handled here.
            val method = GenericPaymentMethod.entries.find { it.name == methodName } ?: return NONE

            return when (method) {
                GenericPaymentMethod.CARD -> PURCHASE
                GenericPaymentMethod.QR -> QRIS
                GenericPaymentMethod.BRIZZI -> BRIZZI
            }
        }
    }
}
