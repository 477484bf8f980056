/*
 * Maps command strings to enum constants and back, with the companion acting as a primitive-string
 * serializer; decoding runs through toEnum, so unrecognized text yields UNKNOWN rather than an
 * error.
 */
package co.galnoren.terminal.core.data.response

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = CommandType.Companion::class)
enum class CommandType(
    val value: String? = null,
) {
    PAY("PAY"),
    REFUND("REFUND"),
    VOID("VOID"),
    SETTLE("SETTLE"),
    PRINT_RECEIPT("PRINT_RECEIPT"),
    UNKNOWN(null),
    ;

    companion object : KSerializer<CommandType> {
        override val descriptor: SerialDescriptor = String.serializer().descriptor
        /**
         * Writes the constant's name, which equals its value for all entries except UNKNOWN.
         */
        override fun serialize(encoder: Encoder, value: CommandType) =
            encoder.encodeString(value.toString())
        override fun deserialize(decoder: Decoder): CommandType =
            CommandType.toEnum(decoder.decodeString())

        /**
         * Example: "VOID" matches VOID; "void" or "UNKNOWN" matches nothing and falls back to
         * UNKNOWN.
         */
        fun toEnum(value: String): CommandType =
            entries.lastOrNull { it.value == value } ?: UNKNOWN
    }
}
