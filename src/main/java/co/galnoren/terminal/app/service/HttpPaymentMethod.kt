/*
 * Maps payment-method strings to enum constants and back. The companion is its own string
 * serializer, so JSON holds plain strings and unknown names decode to null instead of failing.
 */
package co.galnoren.terminal.app.service

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = HttpPaymentMethod.Companion::class)
enum class HttpPaymentMethod(val value: String? = null) {
    INSERT_CARD("INSERT_CARD"),
    CONTACTLESS("CONTACTLESS"),
    CARD("CARD"),
    BRIZZI("BRIZZI"),
    QRIS("QRIS");

    companion object: KSerializer<HttpPaymentMethod?> {
        override val descriptor: SerialDescriptor = String.serializer().descriptor

        /**
         * Writes the constant's toString, which is its name; a null value is written as the text
         * null.
         */
        override fun serialize(encoder: Encoder, value: HttpPaymentMethod?) {
            encoder.encodeString(value.toString())
        }

        fun toEnum(value: String): HttpPaymentMethod? {
            // Matches on value, not name; an unrecognised string gives null.
            return HttpPaymentMethod.entries.lastOrNull {it.value == value}
        }

        override fun deserialize(decoder: Decoder): HttpPaymentMethod? {
            return toEnum(decoder.decodeString())
        }
    }
}
