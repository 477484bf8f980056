/*
 * Maps the payment method text found in terminal responses to an enum that is serialized as its
 * plain value string, and converts it to the shared GenericPaymentMethod. fromRequest derives the
 * same enum from a request map instead of a response.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.GenericPaymentMethod
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = ResponsePaymentMethod.Companion::class)
internal enum class ResponsePaymentMethod(val value: String) {
    INSERT_CARD("InsertCard"),
    CONTACTLESS("Contactless"),
    QRIS("Qris"),
    BRIZZI("Brizzi"),
    NA("");

    override fun toString(): String {
        return value
    }

    /**
     * Both card entries collapse to CARD; NA has no generic method and gives null.
     */
    fun toPaymentMethod(): GenericPaymentMethod? {
        return when (this) {
            QRIS -> GenericPaymentMethod.QR
            BRIZZI -> GenericPaymentMethod.BRIZZI
            INSERT_CARD -> GenericPaymentMethod.CARD
            CONTACTLESS -> GenericPaymentMethod.CARD
            else -> null
        }
    }

    companion object : KSerializer<ResponsePaymentMethod> {
        override val descriptor: SerialDescriptor = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: ResponsePaymentMethod) {
            return encoder.encodeString(value.toString())
        }

        override fun deserialize(decoder: Decoder): ResponsePaymentMethod {
            val value = decoder.decodeString()
            // Matching ignores case, so "qris" and "QRIS" both decode to QRIS; text that matches
            // no value decodes to NA rather than failing.
            return entries.lastOrNull { it.value.lowercase() == value.lowercase() } ?: NA
        }

        /**
         * Needs an "action" key, since getValue throws when it is absent, while "method" is
         * optional and compared case-sensitively. A method equal to the BRIZZI or QRIS value wins;
         * otherwise the action decides between CONTACTLESS and INSERT_CARD.
         */
        fun fromRequest(json: Map<String, Any>): ResponsePaymentMethod {
            val action = json.getValue("action").toString()
            val method = if (json.containsKey("method")) {
                json.getValue("method").toString()
            } else {
                null
            }

            return if (action == BRITerminalAction.CONTACTLESS.value) {
                when (method) {
                    BRIZZI.value -> BRIZZI
                    QRIS.value -> QRIS
                    else -> CONTACTLESS
                }
            } else {
                when (method) {
                    BRIZZI.value -> BRIZZI
                    QRIS.value -> QRIS
                    else -> INSERT_CARD
                }
            }
        }
    }
}
