/*
 * Runs commands against terminal devices through a set of providers keyed by name, moving on to
 * the next device when one cannot connect. Command.execute first clears each device's error and
 * state and picks a provider. For each device it then cancels any earlier session and, for
 * payments, checks whether a result already exists. If none does, it runs the command under a
 * timeout set per type, and after a payment timeout it asks for the status again. Errors go to a
 * replaying shared flow and onto the device. The device that answers gets priority 0, and devices
 * that fail to connect get Int.MAX_VALUE.
 */
package co.galnoren.terminal.core

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.PayPayload
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.XLogger
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.time.Duration.Companion.minutes

abstract class MultiTerminalOperation : BaseTerminalOperation() {

    /**
     * Keyed by terminalProvider.name, so adding a provider with the same name replaces the earlier
     * one.
     */
    val terminalOperations: MutableMap<String, TerminalOperation> = mutableMapOf()

    /**
     * Replay 1 lets a late collector still see the last error, and DROP_OLDEST means tryEmit never
     * fails for lack of buffer space.
     */
    var errorFlow = MutableSharedFlow<ErrorData?>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
        protected set

    /**
     * Minutes per timeout type, read only when the provider maps the payload to a TimeoutType.
     */
    private var operationTimeouts = mutableMapOf(
        TimeoutType.CARD to 5,
        TimeoutType.QR to 10,
    )

    fun addProvider(provider: TerminalOperation) {
        terminalOperations[provider.terminalProvider.name] = provider
    }

    fun getProvider(provider: String): TerminalOperation? =
        terminalOperations[provider]

    /**
     * A value below 1 is reported on errorFlow and leaves every timeout unchanged; otherwise every
     * type gets the same value.
     */
    fun setOperationTimeout(minutes: Int) {
        if (minutes < 1) {
            errorFlow.tryEmit(ErrorData(ErrorCode.UNKNOWN_ERROR, "Operation timeout value should be more than or equal to 1"))
            return
        }
        TimeoutType.entries.forEach {
            operationTimeouts[it] = minutes
        }
    }

    fun setOperationTimeout(type: TimeoutType, minutes: Int) {
        XLogger.debug("[setOperationTimeout] $type $minutes")
        if (minutes < 1) {
            errorFlow.tryEmit(ErrorData(ErrorCode.UNKNOWN_ERROR, "Operation timeout value should be more than or equal to 1"))
            return
        }
        operationTimeouts[type] = minutes
    }

    /**
     * Calls the completer with null, then returns the first result that is not a connection
     * failure, an error result if the device list is empty or no provider matches, or
     * FAILED_TO_CONNECT once every device has been tried.
     */
    suspend fun Command.execute(
        devices: List<TerminalDevice>,
        isSimulation: Boolean = false,
        completer: (ErrorData?) -> Unit
    ): Result<TerminalResult>? {
        completer(null)

        devices.forEach {
            it.updateError(null)
            it.updateState(ConnectionState.DISCONNECTED)
        }
        if (devices.isEmpty()) {
            return ErrorCode.TID_NOT_FOUND.toResult("Device not registered")
        }

        // Falls back to the first registered provider; with none registered, the lookup below
        // finds nothing and UNSUPPORTED is returned.
        val provider = this.provider ?: terminalOperations.keys.firstOrNull() ?: ""
        XLogger.debug("==> execute: $provider")

        val operation = terminalOperations[provider] ?: return ErrorCode.UNSUPPORTED.toResult()
        // Try each device in turn until one gives a usable result
        for (device in devices) {
            release(device.id)
            val payload = operation.toActionPayload(this, data)
            if (payload != null) {
                operation.cancelSession(payload, device, isSimulation)
            }
            val result = try {
                XLogger.debug("execute: [$type] $data")
                var edcResult =
                    if (payload != null && data is PayPayload) {
                        operation.checkStatus(payload, device, uniqueID, isSimulation)?.let { status ->
                            if (status.data == null || status.error != null) {
                                null
                            } else {
                                status
                            }
                        }
                    } else null

                val timeoutType = payload?.let { operation.getTimeoutType(payload) }
                release(device.id)
                if (edcResult == null) {
                    edcResult = if (timeoutType != null) {
                        // A type missing from the map gets 10 minutes, so with the defaults a QR
                        // payload times out after 10 minutes and a card payload after 5.
                        val timeout = operationTimeouts[timeoutType] ?: 10
                        XLogger.debug("Timeout: $timeout minute(s)")
                        withTimeout(timeout.minutes) {
                            operation.execute(payload, this@execute, device, isSimulation)
                        }
                    } else {
                        operation.execute(payload, this@execute, device, isSimulation)
                    }
                }
                edcResult
            } catch (e: Exception) {
                release(device.id)
                XLogger.debug("Operation Timeout")
                // A timed out payment may still have gone through, so ask the terminal for its status
                val status = if (payload != null && e is TimeoutCancellationException && data is PayPayload) {
                    operation.checkStatus(payload, device, uniqueID, isSimulation)
                } else null
                // Any exception lands here, but only a payment timeout with a status that has data
                // and is not DATA_NOT_FOUND is kept; every other case moves on to the next device.
                status?.takeIf { it.data != null && it.error?.code != ErrorCode.DATA_NOT_FOUND } ?: continue
            }

            XLogger.debug("[Error] ${result?.error?.code}")
            // The error is always emitted, but it is stored on the device only when no data came
            // back with it.
            result?.error?.let { error ->
                if (result.data == null) {
                    device.updateError(error)
                }
                errorFlow.tryEmit(error)
            }
            if (result?.error?.code == ErrorCode.FAILED_TO_CONNECT) {
                device.updatePriority(Int.MAX_VALUE)
                continue
            }
            device.updatePriority(0)
            if (result?.error == null) {
                // Waits two seconds before handing back a result without an error.
                delay(2000)
            }
            return result
        }
        return ErrorCode.FAILED_TO_CONNECT.toResult()
    }

    /**
     * Returns true if any provider released the terminal; any stops at the first true, so later
     * providers are not called.
     */
    fun release(
        terminalID: String
    ): Boolean = terminalOperations.values.any {
        it.release(terminalID)
    }

    protected fun updateState(device: TerminalDevice, state: ConnectionState) {
        device.stateFlow.value = state
    }

    protected fun updateError(device: TerminalDevice, error: ErrorData?) {
        device.errorFlow.value = error
    }

    protected fun updatePriority(device: TerminalDevice, priority: Int) {
        device.priority = priority
    }

    /**
     * This class always answers UNSUPPORTED here; commands run through Command.execute instead.
     */
    override suspend fun doAction(
        actionJob: ActionJob,
        payload: Action,
        device: TerminalDevice?,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        isSynchronize: Boolean
    ): Result<TerminalResult> =
        ErrorCode.UNSUPPORTED.toResult()
}
