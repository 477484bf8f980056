/*
 * Maps service payment method identifiers to an enum through a custom string serializer, with
 * UNKNOWN for anything unrecognised.
 */
package co.galnoren.terminal.bri.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = ServicePaymentMethod.Companion::class)
internal enum class ServicePaymentMethod(val value: String? = null) {
    ID_INSERT_CARD("ID_INSERT_CARD"),
    ID_CONTACTLESS("ID_CONTACTLESS"),
    ID_BRIZZI("ID_BRIZZI"),
    ID_QRIS("ID_QRIS"),
    UNKNOWN;

    companion object : KSerializer<ServicePaymentMethod> {
        override val descriptor: SerialDescriptor = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: ServicePaymentMethod) {
            // toString is not overridden, so the enum name is written, which equals value for
            // every entry except UNKNOWN, whose value is null.
            return encoder.encodeString(value.toString())
        }

        fun toEnum(value: String): ServicePaymentMethod {
            // The match is exact and case-sensitive; UNKNOWN's null value never matches, so
            // UNKNOWN is reached only as the fallback.
            return entries.lastOrNull { it.value == value } ?: UNKNOWN
        }

        override fun deserialize(decoder: Decoder): ServicePaymentMethod {
            return toEnum(decoder.decodeString())
        }
    }
}
