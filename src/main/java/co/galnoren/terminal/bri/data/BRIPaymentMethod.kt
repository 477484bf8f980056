/*
 * Lists the BRI payment methods with their wire values, and the companion serves as their string
 * serializer. Values are written with toString, which falls back to the name "NONE" when there is
 * no value, and read back with toEnum, so every entry round-trips. The enum also maps to and from
 * the SDK's generic payment methods.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.PaymentMethod
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = BRIPaymentMethod.Companion::class)
enum class BRIPaymentMethod(override val value: String? = null) : PaymentMethod {
    QRIS("qris"),
    BRIZZI("brizzi"),
    INSERT_CARD("purchase"),
    CONTACTLESS("contactless"),
    NONE;

    override fun toString() = value ?: super.toString()

    /**
     * INSERT_CARD and CONTACTLESS both map to CARD, so a round trip through fromPaymentMethod
     * turns CONTACTLESS into INSERT_CARD.
     */
    public fun toPaymentMethod(): GenericPaymentMethod? = when (this) {
        QRIS -> GenericPaymentMethod.QR
        BRIZZI -> GenericPaymentMethod.BRIZZI
        INSERT_CARD -> GenericPaymentMethod.CARD
        CONTACTLESS -> GenericPaymentMethod.CARD
        NONE -> null
    }

    companion object : KSerializer<BRIPaymentMethod> {
        override val descriptor: SerialDescriptor
            get() = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: BRIPaymentMethod) {
            encoder.encodeString(value.toString())
        }

        /**
         * Matches the value, or the name when the value is null, ignoring case. For example,
         * "PURCHASE" gives INSERT_CARD, and anything that does not match gives NONE.
         */
        fun toEnum(value: String) = entries.findLast {
            (it.value ?: it.name).equals(
                value,
                ignoreCase = true
            )
        } ?: NONE

        override fun deserialize(decoder: Decoder) = toEnum(decoder.decodeString())

        /**
         * Matches the generic method by its exact, case-sensitive name; null or an unknown name
         * gives NONE.
         */
        fun fromPaymentMethod(methodName: String?): BRIPaymentMethod {
            val method =
                GenericPaymentMethod.entries.find { it.name == methodName }
            return when (method) {
                GenericPaymentMethod.CARD -> INSERT_CARD
                GenericPaymentMethod.QR -> QRIS
                GenericPaymentMethod.BRIZZI -> BRIZZI
                null -> NONE
            }
        }
    }
}
