/*
 * Names each BRI terminal command by its wire text, and serialises the enum as that text through
 * the companion.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.TerminalAction
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = BRITerminalAction.Companion::class)
enum class BRITerminalAction(val value: String) : TerminalAction {
    CONTACTLESS("Contactless"),
    SALE("Sale"),
    SETTLEMENT("Settlement"),
    VOID("Void"),
    REPRINT_ANY("Reprint Any"),
    REPRINT_LAST("Reprint Last"),
    CARD_VERIFICATION("Card Verification"),
    SALE_COMPLETION("Sale Completion"),
    /**
     * The wire text differs from the entry name, so look-ups must use the value, not the name.
     */
    INSTALLMENT("Cicilan"),
    CHECK_STATUS("Check Status"),
    CHECK_TRX("Check Trx"),
    REFUND_QRIS("Refund Qris"),
    UNKNOWN("UNKNOWN");

    /**
     * Serialization uses this text, so UNKNOWN is written as "UNKNOWN" and read back as UNKNOWN.
     */
    override fun toString() = value

    companion object : KSerializer<BRITerminalAction> {
        override val descriptor: SerialDescriptor
            get() = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: BRITerminalAction) {
            encoder.encodeString(value.toString())
        }

        /**
         * An exact, case-sensitive match on the wire text: "Check Trx" gives CHECK_TRX, but "check
         * trx" gives UNKNOWN.
         */
        fun toEnum(value: String) = entries.findLast { it.value == value }
            ?: UNKNOWN

        override fun deserialize(decoder: Decoder) = toEnum(decoder.decodeString())
    }
}
