/*
 * Encodes a PaymentMethod as one primitive string and decodes strings back through
 * PaymentMethod.fromValue, so any string is accepted.
 */
package co.galnoren.terminal.core.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object PaymentMethodSerializer : KSerializer<PaymentMethod> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("PaymentMethod", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: PaymentMethod) {
        // A null value is written as an empty string, so after a round trip it comes back as a
        // non-null empty value rather than null.
        encoder.encodeString(value.value ?: "")
    }

    override fun deserialize(decoder: Decoder): PaymentMethod {
        val value = decoder.decodeString()
        return PaymentMethod.fromValue(value)
    }
}
