/*
 * Maps BRI status strings to BriStatus values, serialising each one as its text.
 */
package co.galnoren.terminal.bri.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = BriStatus.Companion::class)
enum class BriStatus(val value: String) {
    SUCCESS("success"),
    FAILED("failed"),
    PAID("paid"),
    UNPAID("unpaid"),
    REFUND("refund"),
    NOT_FOUND("Not Found"),
    UNKNOWN("unknown");

    companion object : KSerializer<BriStatus> {
        override val descriptor: SerialDescriptor
            get() = String.serializer().descriptor

        /**
         * Statuses counted as success; FAILED, UNPAID, NOT_FOUND and UNKNOWN are left out.
         */
        val successStatusList = listOf(SUCCESS, PAID, REFUND)

        /**
         * Writes the stored text, keeping the capitals in "Not Found".
         */
        override fun serialize(encoder: Encoder, value: BriStatus) {
            encoder.encodeString(value.value)
        }

        /**
         * Compares both sides in lowercase, so "NOT FOUND" gives NOT_FOUND, while "not_found" or
         * any unlisted status gives UNKNOWN.
         */
        fun toEnum(value: String) = entries.findLast { it.value.lowercase() == value.lowercase() }
            ?: UNKNOWN

        override fun deserialize(decoder: Decoder) = toEnum(decoder.decodeString())
    }
}
