/*
 * Declares the contract for a Bluetooth link: observable connection state, device scanning,
 * connecting, sending raw bytes with a JSON reply wrapped in Result, and closing.
 */
package co.galnoren.terminal.core.di

import co.galnoren.terminal.core.data.BluetoothData
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonElement

interface BluetoothService {
    val state: Flow<ConnectionState>

    val isConnected: Flow<Boolean>

    fun scan(): List<BluetoothData<Any?>>

    fun connect()

    suspend fun send(data: ByteArray): Result<JsonElement?>

    fun close()
}
