/*
 * Defines a settings record serialized with kotlinx.serialization, mapping each property to a
 * snake_case key except devices, which keeps its own name.
 */
package co.galnoren.terminal.app.data

import co.galnoren.terminal.core.TimeoutType
import co.galnoren.terminal.h2h.data.TerminalDevice
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, absent keys take these defaults, so an empty object yields timeouts CARD 5 and QR
 * 10, host-to-host mode, no devices and printing enabled.
 */
@Serializable
data class SettingsConfig(
    @SerialName("api_key")
    val apiKey: String = "",
    @SerialName("test_api_key")
    val testApiKey: String = "",
    @SerialName("transaction_timeouts")
    val transactionTimeouts: Map<TimeoutType, Int> = mapOf(
        TimeoutType.CARD to 5, TimeoutType.QR to 10
    ),
    @SerialName("connection_mode")
    val connectionMode: ConnectionMode = ConnectionMode.HOST_TO_HOST,
    @SerialName("client_to_client")
    val clientToClient: C2CServer = C2CServer(),
    val devices: List<TerminalDevice> = emptyList(),
    @SerialName("print_receipt")
    val printReceipt: Boolean = true,
)
