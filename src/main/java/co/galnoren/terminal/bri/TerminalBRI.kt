/*
 * Exposes the SDK as a singleton built on BaseTerminalBRI, and adds a step that hands an Android
 * context to the Bluetooth service.
 */
package co.galnoren.terminal.bri

import android.content.Context
import co.galnoren.terminal.bri.service.AndroidBluetoothService
import co.galnoren.terminal.core.data.ConnectionType

/**
 * Entry point to the SDK
 */
object TerminalBRI : BaseTerminalBRI() {
    /**
     * The context is set only when bluetooth is an AndroidBluetoothService, but the connection
     * type switches to Bluetooth in every case.
     */
    fun useBluetooth(context: Context) {
        (bluetooth as? AndroidBluetoothService)?.context = context
        connectionType = ConnectionType.BLUETOOTH
    }
}
