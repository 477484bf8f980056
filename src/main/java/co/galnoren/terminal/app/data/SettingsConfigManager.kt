/*
 * Holds terminal settings in Compose snapshot state, so composables that read a property recompose
 * when it changes. Most setters write their state and then pass the whole manager to onChanged.
 * isTestMode instead calls onTestModeChanged, and only on a real change, while ipAddress and
 * isProviderAppAvailable call neither callback. copy loads a SettingsConfig by writing the backing
 * states directly, so no callback fires, and from builds a manager with no-op callbacks the same
 * way.
 */
package co.galnoren.terminal.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import co.galnoren.terminal.core.TimeoutType
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice

class SettingsConfigManager(
    val onChanged: (SettingsConfigManager) -> Unit,
    val onTestModeChanged: (isTestMode: Boolean) -> Unit,
) {
    var isProviderAppAvailable: Boolean by mutableStateOf(false)

    var ipAddress: String by mutableStateOf("")

    private val apiKeyState = mutableStateOf<String>("")
    var apiKey: String
        get() = apiKeyState.value
        set(value) {
            apiKeyState.value = value
            onChanged(this)
        }
    private val testApiKeyState = mutableStateOf<String>("")
    var testApiKey: String
        get() = testApiKeyState.value
        set(value) {
            testApiKeyState.value = value
            onChanged(this)
        }
    /**
     * Starts at 5 seconds for CARD and 10 for QR until a config or a setter replaces them.
     */
    private val transactionTimeoutsState =
        mutableStateMapOf(
            TimeoutType.CARD to 5,
            TimeoutType.QR to 10,
        )
    var transactionTimeouts: Map<TimeoutType, Int>
        get() = transactionTimeoutsState
        set(value) {
            // putAll merges rather than replaces, so a type missing from value keeps its old
            // seconds. The loop then sends every entry of the merged map to TerminalH2H, not just
            // the new ones.
            transactionTimeoutsState.putAll(value)
            transactionTimeoutsState.forEach { (op, sec) ->
                TerminalH2H.setOperationTimeout(op, sec)
            }
            onChanged(this)
        }

    private val connectionModeState =
        mutableStateOf(ConnectionMode.HOST_TO_HOST)
    var connectionMode: ConnectionMode
        get() = connectionModeState.value
        set(value) {
            connectionModeState.value = value
            onChanged(this)
        }

    private val clientToClientState =
        mutableStateOf(C2CServer())
    var clientToClient: C2CServer
        get() = clientToClientState.value
        set(value) {
            clientToClientState.value = value
            onChanged(this)
        }

    private val devicesState =
        mutableStateOf<List<TerminalDevice>>(listOf())
    var devices: List<TerminalDevice>
        get() = devicesState.value
        set(value) {
            devicesState.value = value
            onChanged(this)
        }

    private val isTestModeState = mutableStateOf(false)
    var isTestMode: Boolean
        get() = isTestModeState.value
        set(value) {
            // Writing the same value does nothing, so the callback never fires twice for one mode;
            // copy never touches this flag.
            if (isTestModeState.value != value) {
                isTestModeState.value = value
                onTestModeChanged(value)
            }
        }

    private val printReceiptState = mutableStateOf(false)
    var printReceipt: Boolean
        get() = printReceiptState.value
        set(value) {
            printReceiptState.value = value
            onChanged(this)
        }

    fun copy(config: SettingsConfig): SettingsConfigManager {
        if (config.apiKey != apiKey) apiKeyState.value = config.apiKey
        if (config.testApiKey != testApiKey) testApiKeyState.value = config.testApiKey
        // Only the values are compared, as strings such as "[5, 10]", so the keys are not checked;
        // when the values differ, the config entries are merged in.
        if (config.transactionTimeouts.values.toString() != transactionTimeouts.values.toString())
            transactionTimeoutsState.putAll(config.transactionTimeouts)
        // Runs on every copy, even when the map was unchanged, so TerminalH2H always receives the
        // config's timeouts.
        config.transactionTimeouts.forEach { (operation, seconds) ->
            TerminalH2H.setOperationTimeout(operation, seconds)
        }
        if (config.connectionMode != connectionMode) connectionModeState.value =
            config.connectionMode
        if (config.clientToClient != clientToClient) clientToClientState.value =
            config.clientToClient
        if (config.printReceipt != printReceipt) printReceiptState.value =
            config.printReceipt

        // Keep existing device instances that match by id and IP address
        if (config.devices.joinToString { it.id + ":" + it.ipAddress } != devices.joinToString { it.id + ":" + it.ipAddress })
            // Example: with current devices [A at 1, B at 2] and config devices [A at 1, C at 3],
            // the result holds the existing A object and the config's C; find takes the first
            // match.
            devicesState.value =
                config.devices.map { d -> devices.find { it.id == d.id && it.ipAddress == d.ipAddress } ?: d }

        // Returns the same instance so from can chain it.
        return this
    }

    companion object {
        fun from(config: SettingsConfig) =
            SettingsConfigManager(
                onChanged = { },
                onTestModeChanged = { },
            ).copy(config)
    }
}
