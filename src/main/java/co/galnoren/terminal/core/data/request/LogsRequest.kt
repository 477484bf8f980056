/*
 * Serializable logs body that sends serialNumber under the JSON key terminal_id, alongside any
 * JSON payload.
 */
package co.galnoren.terminal.core.data.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class LogsRequest(
    @SerialName("terminal_id")
    val serialNumber: String,
    val payload: JsonElement,
) : TransactionsRequestPayload()
