/*
 * Runs a Bluetooth RFCOMM server that accepts a client for each connect() call and trades request
 * and reply bytes with it. It publishes connection state to stateFlow and each parsed reply to
 * resultFlow. connect() clears any old threads and starts a ServerThread, whose blocking accept
 * hands the socket to a ConnectedThread that reads replies in a loop. write suspends its caller
 * until setResult runs, which happens on a parsed reply, a failed write or a cancel. cancel()
 * closes both sockets and interrupts both threads.
 */
package co.galnoren.terminal.bri.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import co.galnoren.terminal.bri.data.parseBriResponse
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.util.XLogger
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement
import okio.internal.commonToUtf8String

class BluetoothServer(
    private val bluetoothAdapter: BluetoothAdapter,
    private val resultFlow: MutableStateFlow<Result<JsonElement>>,
    private val stateFlow: MutableStateFlow<ConnectionState>
) {
    init {
        // State starts as DISCONNECTED; ServerThread then moves it to CONNECTING and on to
        // CONNECTED or CONNECTING_FAILED.
        stateFlow.value = ConnectionState.DISCONNECTED
    }

    private var serverThread: ServerThread? = null
    private var connectedThread: ConnectedThread? = null

    fun connect() {
        // Cancelling first closes any earlier server and client sockets, so this object holds at
        // most one server thread and one connected thread.
        cancel()
        serverThread = ServerThread().also { it.start() }
    }

    suspend fun write(bytes: ByteArray): Result<JsonElement> {
        XLogger.info("Sending data to the EDC")
        // Resumes when a reply is parsed, the write fails, or the connection is cancelled, because
        // each of these goes through setResult; with no client connected it resumes at once.
        return suspendCoroutine { continuation ->
            connectedThread?.write(bytes, continuation)
                ?: continuation.resume(ErrorCode.NOT_CONNECTED.toResult("Bluetooth is not connected"))
        }
    }

    fun cancel() {
        connectedThread?.cancel()
        serverThread?.cancel()
        // Clearing the fields means a later write made before a new client connects resumes at
        // once with NOT_CONNECTED.
        connectedThread = null
        serverThread = null
    }

    private inner class ConnectedThread(var deviceSocket: BluetoothSocket) : Thread() {
        /**
         * Holds one pending write; a new write replaces it, so only the latest caller gets the
         * next reply.
         */
        var resultContinuation: Continuation<Result<JsonElement>>? = null

        private val mmInStream: InputStream get() = deviceSocket.inputStream
        private val mmOutStream: OutputStream get() = deviceSocket.outputStream


        /**
         * One read takes at most 1024 bytes, and each read is decoded and parsed on its own; for
         * example, 1500 bytes sent take at least two reads.
         */
        private val mmBuffer = ByteArray(1024) // mmBuffer store for the stream

        override fun run() {
            while (true) {
                var numBytes: Int

                try {
                    // The read blocks until data arrives; closing the socket in cancel() makes a
                    // blocked read throw, which ends the loop.
                    numBytes = mmInStream.read(mmBuffer)
                } catch (e: IOException) {
                    XLogger.info("Input stream was disconnected")
                    XLogger.error(e)
                    break
                }

                // The read returns -1 at end of stream, so only positive counts are parsed.
                if (numBytes > 0) {
                    try {
                        // copyOf trims the buffer to this read's bytes, so leftovers from a longer
                        // earlier read are not decoded.
                        setResult(mmBuffer.copyOf(numBytes).commonToUtf8String().parseBriResponse())
                    } catch (e: Exception) {
                        XLogger.error(e)
                        setResult(ErrorCode.TERMINAL_BUSY.toResult("Error occurred when receiving data"))
                    }
                }

                try {
                    sleep(200)
                } catch (e: InterruptedException) {
                    // cancel() interrupts a sleep after a reply; that ends this thread too.
                    break
                }
            }
        }

        // Synchronized, as the reader thread and a cancelling thread can both call it at once.
        @Synchronized
        fun setResult(value: Result<JsonElement>) {
            // Even with no pending write, the value still reaches resultFlow. Clearing the
            // continuation afterwards stops a second call, such as cancel after a reply, from
            // resuming it twice, which throws.
            resultContinuation?.resume(value)
            resultFlow.value = value
            resultContinuation = null
        }

        fun write(bytes: ByteArray, continuation: Continuation<Result<JsonElement>>) {
            try {
                // The continuation is stored before the write, so a reply that comes back quickly
                // finds it waiting.
                resultContinuation = continuation
                mmOutStream.write(bytes, 0, bytes.size)
            } catch (e: IOException) {
                XLogger.error(e)
                setResult(ErrorCode.SEND_FAILED.toResult("Couldn't send data to the other device"))
            } catch (e: Exception) {
                XLogger.error(e)
                setResult(ErrorCode.UNKNOWN_ERROR.toResult("Error occurred when sending data"))
            }
        }

        fun cancel() {
            // This resumes any caller still suspended in write before the socket is closed.
            setResult(ErrorCode.UNKNOWN_ERROR.toResult("Connection was closed"))
            try {
                deviceSocket.close()
            } catch (e: IOException) {
                XLogger.error(e)
                XLogger.info("Could not close the connect socket")
            }
            this.interrupt()
        }
    }

    private inner class ServerThread : Thread() {
        private var serverSocket: BluetoothServerSocket? = null

        init {
            try {
                // Listening starts in the constructor, before start(); if it fails, serverSocket
                // stays null and run ends with CONNECTING_FAILED.
                serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(
                    "BluetoothServer",
                    SERVICE_UUID
                )
            } catch (e: IOException) {
                XLogger.error(e)
            }
        }

        override fun run() {
            var socket: BluetoothSocket? = null

            // Keep listening until a socket is returned.
            while (true) {
                try {
                    stateFlow.value = ConnectionState.CONNECTING
                    socket = serverSocket?.accept() ?: throw IOException("Not listening")
                } catch (e: IOException) {
                    XLogger.error(e)
                    stateFlow.value = ConnectionState.CONNECTING_FAILED
                    // A closed or never opened server socket fails every accept, so the thread
                    // ends here instead of spinning; connect() starts a new server.
                    return
                }
                // accept cannot yield null here, because null is turned into an IOException above,
                // so the loop ends at the first client.
                if (socket != null) {
                    break
                }
            }


            // An earlier client connection is cancelled before being replaced, which resumes its
            // waiting writer with the closed-connection result.
            connectedThread?.cancel()
            connectedThread = ConnectedThread(socket).also { it.start() }
            // After this the server thread ends and accepts no further clients until connect() is
            // called again.
            stateFlow.value = ConnectionState.CONNECTED
        }

        // Closes the server socket and causes the thread to finish.
        fun cancel() {
            try {
                // Closing makes a blocked accept throw, so a cancelled server ends through the
                // CONNECTING_FAILED path in run.
                serverSocket?.close()
            } catch (e: IOException) {
                XLogger.debug("Could not close the connect socket")
                XLogger.error(e)
            }
            this.interrupt()
        }
    }

    companion object {
        /**
         * Clients must connect with this UUID, which listenUsingRfcommWithServiceRecord places in
         * the service record.
         */
        val SERVICE_UUID: UUID = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66")
    }
}
