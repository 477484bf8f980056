/*
 * Maps BRI terminal payment kinds to the string each one carries, and serializes them as a bare
 * JSON string through the companion's own serializer. The two fromRequest overloads derive the
 * kind from a request's action and method. A BRIZZI or QRIS method wins outright; otherwise a
 * contactless action yields Contactless and any other action yields InsertCard.
 */
package co.galnoren.terminal.bri.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable(with = PaymentMethod.Companion::class)
enum class PaymentMethod(val value: String) {
    InsertCard("InsertCard"),
    Contactless("Contactless"),
    Qris("Qris"),
    Brizzi("Brizzi"),
    NA("");

    override fun toString() = this.value

    companion object : KSerializer<PaymentMethod> {
        override val descriptor = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: PaymentMethod) {
            encoder.encodeString(value.toString())
        }

        override fun deserialize(decoder: Decoder): PaymentMethod {
            val value = decoder.decodeString()
            // Matching ignores case, and an unknown string falls back to NA, so both "qris" and
            // "QRIS" give Qris.
            return values().lastOrNull { it.value.lowercase() == value.lowercase() } ?: NA
        }


        internal fun fromRequest(json: JsonObject, response: BriTerminalResult): PaymentMethod {
            // getValue throws if the request has no action key.
            val action = json.getValue("action").jsonPrimitive.content

            val isContactless = action == BRITerminalAction.CONTACTLESS.value
            if (isContactless) {
                return when (response.method) {
                    ResponsePaymentMethod.BRIZZI -> Brizzi
                    ResponsePaymentMethod.QRIS -> Qris
                    else -> Contactless // Default to Contactless if neither BRIZZI nor QRIS
                }
            }

            // Non-contactless actions still honour a BRIZZI or QRIS result from the terminal
            // response.
            return when (response.method) {
                ResponsePaymentMethod.BRIZZI -> Brizzi
                ResponsePaymentMethod.QRIS -> Qris
                else -> InsertCard
            }
        }

        fun fromRequest(json: Map<String, Any>): PaymentMethod {
            val action = json.getValue("action").toString()
            // A missing method key gives null, which lands in the else branches. Unlike
            // deserialize, matching here is case-sensitive against the lowercase SaleMethod
            // values.
            val method = if (json.containsKey("method")) json.getValue("method").toString() else null

            val isContactless = action == BRITerminalAction.CONTACTLESS.value
            if (isContactless) {
                return when (method) {
                    SaleMethod.BRIZZI.value -> Brizzi
                    SaleMethod.QRIS.value -> Qris
                    else -> Contactless // Default to Contactless if neither BRIZZI nor QRIS
                }
            }

            return when (method) {
                SaleMethod.BRIZZI.value -> Brizzi
                SaleMethod.QRIS.value -> Qris
                else -> InsertCard
            }
        }
    }
}
