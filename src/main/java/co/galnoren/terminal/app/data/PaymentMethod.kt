/*
 * Maps payment methods to and from their wire strings, with the companion object acting as the
 * enum's string serializer.
 */
package co.galnoren.terminal.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PaymentMethod.Companion::class)
enum class PaymentMethod(val value: String? = null) {
    NONE("none"),
    PAYWAVE("PAYWAVE"),
    INSERT_CARD("TAP"),
    QRIS("QRIS"),
    BRIZZI("BRIZZI");

    companion object : KSerializer<PaymentMethod> {
        override val descriptor = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: PaymentMethod) =
            encoder.encodeString(value.value ?: "")

        override fun deserialize(decoder: Decoder): PaymentMethod = toEnum(decoder.decodeString())

        /**
         * Matching is exact and case-sensitive: "PAYWAVE" gives PAYWAVE, while "paywave", an empty
         * string or any unknown text falls back to NONE.
         */
        fun toEnum(value: String): PaymentMethod =
            entries.findLast { it.value == value } ?: NONE
    }
}
