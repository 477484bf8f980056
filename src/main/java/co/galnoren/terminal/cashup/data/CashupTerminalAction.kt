/*
 * Maps Cashup transaction types, which are the deep-link host strings, to TerminalAction entries,
 * each optionally tied to a GenericPaymentMethod, and serializes them as those strings.
 */
package co.galnoren.terminal.cashup.data

import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.TerminalAction
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = CashupTerminalAction.Companion::class)
enum class CashupTerminalAction(
    val value: String,
    val paymentMethod: GenericPaymentMethod? = null,
) : TerminalAction {
    CARD("cdcp", GenericPaymentMethod.CARD),
    QRIS("qris", GenericPaymentMethod.QR),
    /**
     * VOID has no payment method, so toPaymentMethod returns null for it.
     */
    VOID("cdcp.void");

    /**
     * Serialization writes this value, e.g. "cdcp.void" rather than "VOID".
     */
    override fun toString(): String {
        return value
    }

    override fun toPaymentMethod(): GenericPaymentMethod? {
        return paymentMethod
    }

    companion object : KSerializer<CashupTerminalAction> {
        override val descriptor: SerialDescriptor = String.serializer().descriptor

        /**
         * Entry order matters in the containment pass: "cdcp.void.x" contains "cdcp" and so yields
         * CARD before VOID is tried, while exact inputs "cdcp.void" or "void" match VOID in the
         * first pass; unknown or empty input gives CARD.
         */
        fun toEnum(value: String): CashupTerminalAction {
            val normalized = value.trim()
            return entries.firstOrNull {
                normalized.equals(it.value, ignoreCase = true) ||
                        normalized.equals(it.name, ignoreCase = true)
            } ?: entries.firstOrNull {
                normalized.contains(it.value, ignoreCase = true) ||
                        normalized.contains(it.name, ignoreCase = true)
            } ?: CARD
        }

        override fun deserialize(decoder: Decoder) = decoder.decodeString().let(::toEnum)

        override fun serialize(encoder: Encoder, value: CashupTerminalAction) {
            encoder.encodeString(value.toString())
        }
    }
}
