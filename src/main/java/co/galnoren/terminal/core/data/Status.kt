/*
 * Maps result strings onto a fixed set of statuses, and the companion also acts as the KSerializer
 * so a status is stored as its plain string; any unrecognised text decodes to UNKNOWN instead of
 * failing.
 */
package co.galnoren.terminal.core.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = Status.Companion::class)
enum class Status(val value: String) {
    SUCCESS("SUCCESS"),
    FAILED("FAILED"),
    UNKNOWN("UNKNOWN");

    companion object : KSerializer<Status> {
        fun toEnum(value: String): Status {
            // Comparison ignores case, so "success" gives SUCCESS and "pending" gives UNKNOWN;
            // because the search runs in reverse, a duplicated value would resolve to the later
            // entry.
            return entries.reversed().firstOrNull { it.value.lowercase() == value.lowercase() } ?: UNKNOWN
        }

        override val descriptor: SerialDescriptor = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: Status) =
            encoder.encodeString(value.value)

        override fun deserialize(decoder: Decoder): Status =
            toEnum(decoder.decodeString())
    }
}
