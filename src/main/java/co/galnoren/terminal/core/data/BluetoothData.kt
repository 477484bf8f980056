/*
 * Bluetooth device details together with a payload of any type T.
 */
package co.galnoren.terminal.core.data

data class BluetoothData<out T>(
    val name: String,
    val address: String,
    val uuids: Array<String>?,
    val alias: String?,
    val connected: Boolean,
    val data: T
)
