/*
 * Models a terminal command read from JSON, whose "data" field holds a payload class chosen by
 * command type. When "data" is absent, its default is built from "payload", an empty object
 * standing in if that is null. uniqueID derives one key per command from the two ids.
 */
package co.galnoren.terminal.core.data.response

import co.galnoren.terminal.core.util.xenJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

@Serializable
data class Command(
    @SerialName("terminal_id") val terminalId: String? = null,
    @SerialName("reference_id") val referenceId: String? = null,
    @SerialName("order_id") val orderId: String? = null,
    @SerialName("payment_request_id") val paymentRequestId: String? = null,
    @SerialName("command_id") val commandId: String? = null,
    @SerialName("type") val type: CommandType = CommandType.UNKNOWN,
    @SerialName("provider") val provider: String? = null,
    @SerialName("created") val created: String? = null,
    // Required raw payload; when absent from "data", it is decoded according to the command type
    @SerialName("payload" ) val rawPayload : JsonElement?,
    @SerialName("data") var data: CommandPayload = (rawPayload ?: JsonObject(emptyMap())).jsonObject.let { payloadObject: JsonObject ->
        when (type) {
            // A default may only read parameters declared before it, so type must stay above data.
            // A non-object payload makes jsonObject throw. Only these four types get their own
            // class; UNKNOWN and any other type decode as PayPayload.
            CommandType.REFUND -> xenJson.decodeFromJsonElement<RefundPayload>(payloadObject)
            CommandType.VOID -> xenJson.decodeFromJsonElement<VoidPayload>(payloadObject)
            CommandType.PRINT_RECEIPT -> xenJson.decodeFromJsonElement<PrintReceiptPayload>(payloadObject)
            CommandType.SETTLE -> xenJson.decodeFromJsonElement<SettlementPayload>(payloadObject)
            else -> xenJson.decodeFromJsonElement<PayPayload>(payloadObject)
        }
    },
) {
    // Returns the payment_request_id if available, otherwise returns "ComID_"+ command_id. Returns null if both are null
    val uniqueID: String? get() {
        // With paymentRequestId null and commandId "42", this yields COMMAND_ID_PREFIX followed by
        // "42".
        return this.paymentRequestId ?: this.commandId?.let { "${CommandConstants.COMMAND_ID_PREFIX}$it" }
    }
}
