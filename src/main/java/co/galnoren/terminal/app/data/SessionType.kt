/*
 * Serializes session types as plain strings through the companion serializer, and decodes
 * unmatched strings to UNKNOWN.
 */
package co.galnoren.terminal.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = SessionType.Companion::class)
enum class SessionType(val value: String? = null) {
    PAY("PAY"),
    UNKNOWN;

    companion object : KSerializer<SessionType> {
        override val descriptor = String.serializer().descriptor

        /**
         * Writes the constant's name rather than its value. For PAY these are the same. UNKNOWN
         * writes "UNKNOWN", which decodes back to UNKNOWN through the fallback because its value
         * is null.
         */
        override fun serialize(encoder: Encoder, value: SessionType) =
            encoder.encodeString(value.toString())

        override fun deserialize(decoder: Decoder): SessionType = toEnum(decoder.decodeString())

        fun toEnum(value: String): SessionType =
            entries.findLast { it.value == value } ?: UNKNOWN
    }
}
