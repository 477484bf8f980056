/*
 * Rewrites a request object into a canned refund reply: objects whose action is not the QRIS
 * refund action come back unchanged, and refund objects get fixed fields merged over their own.
 */
package co.galnoren.terminal.bri.service

import co.galnoren.terminal.bri.data.BRITerminalAction
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

fun JsonObject.mockRefund(success: Boolean): JsonElement {
    // hardcode refund behaviour
    val isRefund = this["action"]?.jsonPrimitive?.contentOrNull == BRITerminalAction.REFUND_QRIS.value
    if (!isRefund) return this

    val fields = this.toMutableMap()
    fields.putAll(
        if (success) {
            mapOf(
                "rc" to JsonPrimitive("00"),
                "msg" to JsonPrimitive("refund berhasil"),
                "status" to JsonPrimitive("paid"),
            )
        } else {
            // The failure reply leaves any existing rc in place, since putAll only overwrites the
            // keys it is given.
            mapOf(
                "msg" to JsonPrimitive("Transaksi sudah direfund"),
                "status" to JsonPrimitive("paid"),
            )
        },
    )

    return JsonObject(content = fields)
}
