/*
 * Exposes Android Bluetooth as a BluetoothService: it lists bonded devices, and connect opens a
 * BluetoothServer that send then writes through. Set context before calling scan or connect,
 * because the adapter is looked up through it. The server shares resultFlow and stateFlow with
 * this class, and state and isConnected are read-only views of stateFlow.
 */
package co.galnoren.terminal.bri.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import co.galnoren.terminal.core.data.BluetoothData
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.di.BluetoothService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonElement

class AndroidBluetoothService(
    private val resultFlow: MutableStateFlow<Result<JsonElement>>,
) : BluetoothService {
    private var stateFlow = MutableStateFlow(ConnectionState.DISCONNECTED)

    override val state: Flow<ConnectionState> = stateFlow.asStateFlow()

    /**
     * Emits true only while the state is CONNECTED, and false for every other state.
     */
    override val isConnected: Flow<Boolean> = state.map { it == ConnectionState.CONNECTED }

    private fun getBluetoothAdapter(): BluetoothAdapter? {
        return (context?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    override fun scan(): List<BluetoothData<Any>> {
        // Lists only devices already bonded, with no discovery; without an adapter the result is
        // an empty list.
        return getBluetoothAdapter()?.bondedDevices?.map {
            BluetoothData(
                name = it.name,
                address = it.address,
                uuids = it.uuids?.map { id -> id.uuid.toString() }?.toTypedArray(),
                alias = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    it.alias
                } else {
                    null
                },
                connected = it.bondState == BluetoothDevice.BOND_BONDED,
                data = it,
            )
        }
            ?: listOf()
    }

    override fun connect() {
        // Replaces any earlier server; if no adapter is found, service becomes null and send
        // returns NOT_CONNECTED.
        service = getBluetoothAdapter()?.let {
            BluetoothServer(
                bluetoothAdapter = it,
                resultFlow = resultFlow,
                stateFlow = stateFlow
            ).apply {
                connect()
            }
        }
    }

    override suspend fun send(data: ByteArray): Result<JsonElement> {
        return service?.write(data) ?: ErrorCode.NOT_CONNECTED.toResult()
    }

    override fun close() {
        // Drops the server reference and resets the shared state, so isConnected emits false.
        service = null
        stateFlow.value = ConnectionState.DISCONNECTED
    }

    private var service: BluetoothServer? = null

    var context: Context? = null
}
