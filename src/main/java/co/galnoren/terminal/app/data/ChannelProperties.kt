package co.galnoren.terminal.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Channel Properties of the connection.
 */
@Serializable
data class ChannelProperties(
  @SerialName("terminal_id") val terminalId: String? = null
)
