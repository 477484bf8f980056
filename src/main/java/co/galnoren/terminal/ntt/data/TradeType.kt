/*
 * Maps NTT trade type strings to enum entries, each carrying a description, capability flags and
 * optional alias strings. The companion doubles as the kotlinx serializer: it writes an entry's
 * value string and reads it back through the same lenient lookup that parsing terminal references
 * uses. Unknown strings fall back to CARD when decoding or parsing, but fromValue itself returns
 * null. toPaymentMethod maps the two card-style entries to CARD and every other entry to QR.
 */
package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.TerminalResult

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = TradeType.Companion::class)
enum class TradeType(
    /**
     * Value that will be used when calling NTT
     */
    val value: String,

    val description: String,
    val capabilities: ServiceCapabilities,

    /**
     * Alternative values in case of value can be different
     */
    val alternativeValue: List<String>? = null,
) {
    /**
     * value is the wire string and can differ from the enum name, as with ALIPAY+ versus
     * ALIPAY_PLUS or BBL QRCS versus BBL_QRCS; fromValue accepts either form.
     */
    CARD(value = "CARD", description = "Credit Cards supported by NTT", capabilities = ServiceCapabilities(false, false)),
    MULTIIPP(value = "MULTIIPP", description = "Multi-Issuer Payment Plan (installment)", capabilities = ServiceCapabilities(false, false)),
    ALIPAY_PLUS(value = "ALIPAY+", description = "Alipay and Alipay+", capabilities = ServiceCapabilities(true, true)),
    /**
     * Input WECHATPAY has no exact match, so it resolves here through its alias in the substring
     * pass, ahead of WECHATPAYOCGT.
     */
    WECHATPAYCIL(value = "WECHATPAYCIL", description = "Wechat Pay CIL", capabilities = ServiceCapabilities(true, true), alternativeValue = listOf("WECHATPAY")),
    WECHATPAYOCGT(value = "WECHATPAYOCGT", description = "Wechat Pay OCGT (service discontinued in June 2025)", capabilities = ServiceCapabilities(true, true)),
    TRUEMONEY(value = "TRUEMONEY", description = "TrueMoney Wallet", capabilities = ServiceCapabilities(true, false)),
    LINEPAY(value = "LINEPAY", description = "LINE Pay", capabilities = ServiceCapabilities(true, true)),
    SHOPEE(value = "SHOPEE", description = "ShopeePay", capabilities = ServiceCapabilities(true, false)),
    BBL_QRCS(value = "BBL QRCS", description = "Visa/Master QR", capabilities = ServiceCapabilities(false, true)),
    THAIQRCODE(value = "THAIQRCODE", description = "ThaiQR Code", capabilities = ServiceCapabilities(false, true), alternativeValue = listOf("QRCODE")),
    ATOME(value = "ATOME", description = "Atome", capabilities = ServiceCapabilities(false, true)),
    SABUYMONEY(value = "SABUYMONEY", description = "Sabuy Money", capabilities = ServiceCapabilities(true, false)),
    MAXME(value = "MAXME", description = "Max Me Wallet", capabilities = ServiceCapabilities(true, true)),
    ;

    /**
     * Get payment method based on the [TradeType]
     */
    fun toPaymentMethod() = when (this) {
        CARD -> GenericPaymentMethod.CARD
        MULTIIPP -> GenericPaymentMethod.CARD
        else -> GenericPaymentMethod.QR
    }

    companion object Companion : KSerializer<TradeType> {
        fun toEnum(value: String) = fromValue(value)

        override fun serialize(encoder: Encoder, value: TradeType) = encoder.encodeString(value.value)
        /**
         * A decoded string that matches no entry becomes CARD instead of failing.
         */
        override fun deserialize(decoder: Decoder): TradeType = toEnum(decoder.decodeString()) ?: CARD

        /**
         * Described as a plain string, so the encoded form is the bare value.
         */
        override val descriptor: SerialDescriptor = String.serializer().descriptor

        /**
         * Parse the [TradeType] from the [TerminalResult.terminalReference]
         */
        fun fromTerminalResult(result: TerminalResult): TradeType {
            // Takes the text before the first pipe, so LINEPAY|123 gives LINEPAY; a null reference
            // becomes an empty string, which matches no entry, so the result is CARD.
            return result.terminalReference
                ?.split("|")
                ?.firstOrNull()
                .orEmpty()
                .let { toEnum(it) ?: CARD }
        }

        fun fromValue(value: String): TradeType? {
            // An entry whose value or name is the whole input wins. Otherwise returns the first
            // entry, in declaration order, whose alternative values, value or name occur anywhere
            // in the input, ignoring case. Reordering entries changes the result when several
            // match.
            return entries.find { value.equals(it.value, true) || value.equals(it.name, true) } ?: entries.find {
                val validValues = it.alternativeValue.orEmpty().toMutableList()
                    .apply {
                        add(it.value)
                        add(it.name)
                    }
                // For example, PAID BY TRUEMONEY equals no whole value, and TRUEMONEY is the first
                // entry whose value it contains.
                validValues.any { validValue -> value.contains(validValue, ignoreCase = true) }
            }
        }
    }
}
