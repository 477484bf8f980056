// Stand-in for a BRI payment terminal (EDC) on Bluetooth, a device that can't be had here. Under
// Robolectric's Bluetooth shadows it connects as the RFCOMM client to the server the app listens
// on (by the service record's UUID), reads each request line the app writes (the Kotlin
// Map.toString() text of the request: not JSON, not encrypted) and answers one plain JSON reply
// computed from it by the websocket stand-in's ledger (BriTerminalStandIn.answer). Tests run with
// @Config(shadows = [BriBluetoothTerminalStandIn.Radio::class]), the adapter shadow through which a
// client finds the listening server socket.
package co.galnoren.terminal.standins

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import co.galnoren.terminal.core.util.xenJson
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothServerSocket
import org.robolectric.shadows.ShadowBluetoothSocket

class BriBluetoothTerminalStandIn(
    terminalId: String = "BRI-TID-01",
    private val address: String = "00:11:22:33:44:55",
    private val serviceUuid: UUID = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66"),
) {
    private val ledger = BriTerminalStandIn(terminalId = terminalId)

    /** Connects to the app's RFCOMM server and answers its requests until the link closes. */
    fun connect(): BriBluetoothTerminalStandIn = apply {
        val server = Radio.listening[serviceUuid] ?: throw IOException("Nothing listens on $serviceUuid")
        val socket = Shadow.extract<ShadowBluetoothSocket>(
            Shadow.extract<ShadowBluetoothServerSocket>(server).deviceConnected(ShadowBluetoothDevice.newInstance(address)),
        )
        thread(isDaemon = true, name = "bri-bluetooth-terminal") {
            try {
                socket.outputStreamSink.bufferedReader().forEachLine { line ->
                    socket.inputStreamFeeder.apply { write(ledger.answer(parse(line)).toString().toByteArray()) }.flush()
                }
            } catch (e: IOException) {
                // The app closed the link.
            }
        }
    }

    /** "{action="Sale", amount=15000, method=null}": each value is the JSON text of a JsonElement. */
    private fun parse(line: String) = JsonObject(
        line.removeSurrounding("{", "}").split(Regex(", (?=[a-z_]+=)"))
            .associate { it.substringBefore("=") to xenJson.parseToJsonElement(it.substringAfter("=")) },
    )

    /** Robolectric's Bluetooth adapter, also keeping each listening RFCOMM server socket by its UUID. */
    @Implements(BluetoothAdapter::class)
    class Radio : ShadowBluetoothAdapter() {
        @Implementation
        override fun listenUsingRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
            super.listenUsingRfcommWithServiceRecord(name, uuid).also { listening[uuid] = it }

        companion object {
            val listening = ConcurrentHashMap<UUID, BluetoothServerSocket>()
        }
    }
}
