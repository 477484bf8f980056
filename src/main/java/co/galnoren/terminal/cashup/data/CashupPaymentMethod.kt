/*
 * Lists the Cashup payment methods and serializes each one as its string value. Decoding goes
 * through toEnum, which falls back to a default instead of failing.
 */
package co.galnoren.terminal.cashup.data

import co.galnoren.terminal.core.data.PaymentMethod
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = CashupPaymentMethod.Companion::class)
enum class CashupPaymentMethod(
    override val value: String,
): PaymentMethod {
    CARD("CARD"),
    QRIS("QRIS");

    companion object : KSerializer<CashupPaymentMethod> {
        override val descriptor: SerialDescriptor = String.serializer().descriptor

        /**
         * Tries an exact value or name match after trimming and ignoring case, then containment of
         * a value, then falls back to CARD; e.g. " qris " and "QRIS_DYNAMIC" give QRIS, while ""
         * gives CARD.
         */
        fun toEnum(value: String): CashupPaymentMethod {
            val normalized = value.trim()
            return entries.firstOrNull {
                normalized.equals(it.value, ignoreCase = true) ||
                        normalized.equals(it.name, ignoreCase = true)
            } ?: entries.firstOrNull {
                normalized.contains(it.value, ignoreCase = true)
            } ?: CARD
        }

        override fun deserialize(decoder: Decoder) = decoder.decodeString().let(::toEnum)

        override fun serialize(encoder: Encoder, value: CashupPaymentMethod) {
            // An enum's toString is its name, which equals value here, so encoding round-trips
            // through toEnum.
            encoder.encodeString(value.toString())
        }
    }
}
