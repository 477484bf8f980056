package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.PaymentMethod
import co.galnoren.terminal.core.data.TerminalResult

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Represents the supported payment methods for NTT Payment Terminal.
 *
 * @property value The string value used by the terminal protocol.
 * @property description A human-readable description of the payment method.
 * @property capabilities Specifies whether the payment method supports QR scanning or QR display.
 * @property alternativeValue A list of alternative strings used for matching against this payment method.
 */
@Serializable(with = NTTPaymentMethod.Companion::class)
public enum class NTTPaymentMethod(
    override val value: String,
    public val description: String,
    public val capabilities: ServiceCapabilities,
    public val alternativeValue: List<String>? = null,
) : PaymentMethod {
    /**
     * Capabilities are (supportsScan, supportsShowQr). CARD and MULTIIPP support neither, so
     * showQR() and scanQR() have no effect for them.
     */
    CARD("CARD", "Credit Cards supported by NTT", ServiceCapabilities(false, false)),
    MULTIIPP("MULTIIPP", "Multi-Issuer Payment Plan (installment)", ServiceCapabilities(false, false)),
    ALIPAY_PLUS("ALIPAY+", "Alipay and Alipay+", ServiceCapabilities(true, true)),
    WECHATPAYCIL(
        "WECHATPAYCIL",
        "Wechat Pay CIL",
        ServiceCapabilities(true, true),
        listOf("WECHATPAY"),
    ),
    WECHATPAYOCGT("WECHATPAYOCGT", "Wechat Pay OCGT (service discontinued in June 2025)", ServiceCapabilities(true, true)),
    TRUEMONEY("TRUEMONEY", "TrueMoney Wallet", ServiceCapabilities(true, false)),
    LINEPAY("LINEPAY", "LINE Pay", ServiceCapabilities(true, true)),
    SHOPEE("SHOPEE", "ShopeePay", ServiceCapabilities(true, false)),
    BBL_QRCS("BBL QRCS", "Visa/Master QR", ServiceCapabilities(false, true)),
    THAIQRCODE(
        "THAIQRCODE",
        "ThaiQR Code",
        ServiceCapabilities(false, true),
        listOf("QRCODE"),
    ),
    ATOME("ATOME", "Atome", ServiceCapabilities(false, true)),
    SABUYMONEY("SABUYMONEY", "Sabuy Money", ServiceCapabilities(true, false)),
    MAXME("MAXME", "Max Me Wallet", ServiceCapabilities(true, true)),
    ;

    /**
     * Converts this NTT payment method to a generic [GenericPaymentMethod].
     *
     * If this payment method is [CARD] or [MULTIIPP], it returns
     * [GenericPaymentMethod.CARD]. For all other payment methods,
     * it returns [GenericPaymentMethod.QR].
     *
     * @return The corresponding [GenericPaymentMethod] representation.
     */
    public fun toPaymentMethod(): GenericPaymentMethod {
        return when (this) {
            // Installment plans map to CARD too; every other entry is treated as QR.
            CARD, MULTIIPP -> GenericPaymentMethod.CARD
            else -> GenericPaymentMethod.QR
        }
    }

    /**
     * Companion object for [NTTPaymentMethod] that supports serialization.
     *
     * Implements [KSerializer] to convert between [NTTPaymentMethod] and its string representation.
     */
    public companion object : KSerializer<NTTPaymentMethod> {
        /**
         * Reuses the String descriptor, so a method is encoded as a bare string primitive, not as
         * an object.
         */
        override val descriptor: SerialDescriptor = String.serializer().descriptor

        override fun serialize(
            encoder: Encoder,
            value: NTTPaymentMethod,
        ) {
            // Writes the protocol value, not the enum name, so ALIPAY_PLUS is encoded as
            // "ALIPAY+".
            encoder.encodeString(value.value)
        }

        override fun deserialize(decoder: Decoder): NTTPaymentMethod {
            val paymentMethod = decoder.decodeString()
            // Unknown strings decode to CARD instead of throwing, so unrecognised methods never
            // fail decoding.
            return toEnum(paymentMethod) ?: CARD
        }

        /**
         * Converts a string value to its corresponding [NTTPaymentMethod] enum.
         *
         * @param value The string representation of the payment method.
         * @return The corresponding [NTTPaymentMethod] enum, or null if no match is found.
         */
        public fun toEnum(value: String): NTTPaymentMethod? {
            // Same substring matching as fromValue, with null when nothing matches.
            return fromValue(value)
        }

        /**
         * Maps a string value to its corresponding [NTTPaymentMethod] enum.
         *
         * @param value The string representation of the payment method.
         * @return The corresponding [NTTPaymentMethod] enum, or null if no match is found.
         */
        public fun fromValue(value: String): NTTPaymentMethod? {
            // An entry whose protocol value or name is the whole input wins, so "WECHATPAYOCGT"
            // is not taken for WECHATPAYCIL through its "WECHATPAY". Otherwise the first entry in
            // declaration order whose candidate appears in the input wins. Because matching is by
            // substring, reordering entries or adding a new one can change which entry an input
            // resolves to. An empty input contains none of the candidates and gives null.
            return NTTPaymentMethod.entries.find { value.equals(it.value, true) || value.equals(it.name, true) }
                ?: NTTPaymentMethod.entries.find { paymentMethod ->
                val possibleValues =
                    paymentMethod.alternativeValue?.let {
                        // Candidates are the protocol value, the enum name and any alternatives.
                        // For example, "ALIPAY+" and "ALIPAY_PLUS" both match ALIPAY_PLUS, and
                        // "QRCODE" matches THAIQRCODE.
                        it + paymentMethod.value + paymentMethod.name
                    } ?: listOf(paymentMethod.value, paymentMethod.name)

                // The input only has to contain a candidate, ignoring case. For example, "linepay"
                // or "PAY BY LINEPAY" both match LINEPAY.
                possibleValues.any { fieldValue -> value.contains(fieldValue, ignoreCase = true) }
            }
        }

        /**
         * Converts a [TerminalResult] into its corresponding [NTTPaymentMethod].
         *
         * The terminal reference may contain a pipe-delimited format like "METHOD|REFERENCE"
         * and the method part is used to determine the payment method.
         *
         * @param result The [TerminalResult] instance containing payment details.
         * @return The corresponding [NTTPaymentMethod], or [CARD] if no match is found.
         */
        public fun fromTerminalResult(result: TerminalResult): NTTPaymentMethod {
            // Only the text before the first "|" is used. For example, "TRUEMONEY|ABC123" is read
            // as "TRUEMONEY". A null reference becomes "" and so falls back to CARD.
            val terminalReference =
                result.terminalReference?.split("|")?.firstOrNull() ?: ""
            return toEnum(terminalReference) ?: CARD
        }
    }
}

/**
 * Retrieves the [NTTPaymentMethod.CARD] payment method.
 *
 * @receiver A [PaymentMethod] instance.
 * @return The [NTTPaymentMethod.CARD] instance.
 */
public fun PaymentMethod.card(): NTTPaymentMethod = NTTPaymentMethod.CARD

/**
 * Retrieves the [NTTPaymentMethod.MULTIIPP] payment method.
 *
 * @receiver A [PaymentMethod] instance.
 * @return The [NTTPaymentMethod.MULTIIPP] instance.
 */
public fun PaymentMethod.multiIpp(): NTTPaymentMethod = NTTPaymentMethod.MULTIIPP

/**
 * Retrieves the [NTTPaymentMethod.ALIPAY_PLUS] payment method.
 *
 * @receiver A [PaymentMethod] instance.
 * @return The [NTTPaymentMethod.ALIPAY_PLUS] instance.
 */
public fun PaymentMethod.alipayPlus(): NTTPaymentMethod = NTTPaymentMethod.ALIPAY_PLUS

/**
 * Retrieves the [NTTPaymentMethod.WECHATPAYCIL] payment method.
 *
 * @receiver A [PaymentMethod] instance.
 * @return The [NTTPaymentMethod.WECHATPAYCIL] instance.
 */
public fun PaymentMethod.wechatPayCil(): NTTPaymentMethod = NTTPaymentMethod.WECHATPAYCIL

/**
 * Retrieves the [NTTPaymentMethod.TRUEMONEY] payment method.
 *
 * @receiver A [PaymentMethod] instance.
 * @return The [NTTPaymentMethod.TRUEMONEY] instance.
 */
public fun PaymentMethod.trueMoney(): NTTPaymentMethod = NTTPaymentMethod.TRUEMONEY

/**
 * Retrieves the [NTTPaymentMethod.LINEPAY] payment method.
 *
 * @receiver A [PaymentMethod] instance.
 * @return The [NTTPaymentMethod.LINEPAY] instance.
 */
public fun PaymentMethod.linePay(): NTTPaymentMethod = NTTPaymentMethod.LINEPAY

/**
 * Retrieves the [NTTPaymentMethod.SHOPEE] payment method.
 *
 * @receiver A [PaymentMethod] instance.
 * @return The [NTTPaymentMethod.SHOPEE] instance.
 */
public fun PaymentMethod.shopee(): NTTPaymentMethod = NTTPaymentMethod.SHOPEE

/**
 * Retrieves the [NTTPaymentMethod.BBL_QRCS] payment method.
 *
 * @receiver A [PaymentMethod] instance.
 * @return The [NTTPaymentMethod.BBL_QRCS] instance.
 */
public fun PaymentMethod.bblQrcs(): NTTPaymentMethod = NTTPaymentMethod.BBL_QRCS

/**
 * Retrieves the [NTTPaymentMethod.THAIQRCODE] payment method.
 *
 * @receiver A [PaymentMethod] instance.
 * @return The [NTTPaymentMethod.THAIQRCODE] instance.
 */
public fun PaymentMethod.thaiQrCode(): NTTPaymentMethod = NTTPaymentMethod.THAIQRCODE

/**
 * Retrieves the [NTTPaymentMethod.ATOME] payment method.
 *
 * @receiver A [PaymentMethod] instance.
 * @return The [NTTPaymentMethod.ATOME] instance.
 */
public fun PaymentMethod.atome(): NTTPaymentMethod = NTTPaymentMethod.ATOME

/**
 * Retrieves the [NTTPaymentMethod.SABUYMONEY] payment method.
 *
 * @receiver A [PaymentMethod] instance.
 * @return The [NTTPaymentMethod.SABUYMONEY] instance.
 */
public fun PaymentMethod.sabuyMoney(): NTTPaymentMethod = NTTPaymentMethod.SABUYMONEY

/**
 * Retrieves the [NTTPaymentMethod.MAXME] payment method.
 *
 * @receiver A [PaymentMethod] instance.
 * @return The [NTTPaymentMethod.MAXME] instance.
 */
public fun PaymentMethod.maxMe(): NTTPaymentMethod = NTTPaymentMethod.MAXME
