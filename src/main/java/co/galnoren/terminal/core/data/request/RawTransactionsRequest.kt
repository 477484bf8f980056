/*
 * Request body that pairs a terminal id, serialized as terminal_id, with a JSON payload of any
 * shape.
 */
package co.galnoren.terminal.core.data.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class RawTransactionsRequest (
    @SerialName("terminal_id")
    val terminalId: String,

    val payload: JsonElement
)
