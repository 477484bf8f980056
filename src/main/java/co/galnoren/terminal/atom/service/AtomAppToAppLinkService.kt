/*
 * Runs a transaction through another app on the device. connect launches the provider app with the
 * request as a JSON string, then suspends until setResult delivers the reply. The waiting
 * continuation sits in one atomic slot shared by connect, setResult, connectWithMutex and close,
 * and whichever of them reaches it first resumes it. Each outcome other than coroutine
 * cancellation is written to resultFlow, and the device ends DISCONNECTED, or UNREACHABLE on an
 * error.
 */
package co.galnoren.terminal.atom.service

import co.galnoren.terminal.atom.AtomProviderAppLauncher
import co.galnoren.terminal.atom.TerminalAtom
import co.galnoren.terminal.atom.activity.ResultActivity
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.service.TerminalCommunicationService
import co.galnoren.terminal.core.util.XLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Sends the request to the Atom app through atom/activity/ResultActivity and waits for the
 * "RESULT" it hands back (see SHCAppToAppLinkService, which works the same way).
 */
class AtomAppToAppLinkService(
    private val launcher: AtomProviderAppLauncher,
    private val resultFlow: MutableStateFlow<Result<JsonElement>>
) : TerminalCommunicationService() {

    /**
     * Holds the continuation of the connect waiting for a reply, or null. Because getAndSet takes
     * it out, only one caller can ever resume it.
     */
    private var continuation = AtomicReference<CancellableContinuation<JsonElement?>?>(null)

    /**
     * Resumes the waiting connect once; null (no result, or the activity closed) means CANCELLED.
     */
    internal fun setResult(result: JsonElement?) {
        continuation.getAndSet(null)?.resume(result)
    }

    override suspend fun connectWithMutex(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?
    ): Result<JsonElement> {
        // Clears a waiter left over from an earlier request before the new one starts; that waiter
        // receives null and returns CANCELLED.
        setResult(null)
        return super.connectWithMutex(device, port, payload)
    }

    override suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?
    ): Result<JsonElement> {
        return try {
            // ResultActivity starts the intent action named by "action" with REQUEST_DATA as the
            // request.
            val appLaunched = launcher.launchApp(device, TerminalAtom.packageName) {
                putExtra(ResultActivity.ACTION_KEY, TerminalAtom.packageName)
                // With no payload the extra is null, and no JSON object is sent.
                putExtra(ResultActivity.REQUEST_DATA_KEY, payload?.let { JsonObject(it).toString() })
            }
            val result = if (!appLaunched) {
                // When the app cannot be launched, connect never suspends, but it still ends with
                // DISCONNECTED and close below.
                ErrorCode.FAILED_TO_CONNECT.toResult("Application not running")
            } else suspendCancellableCoroutine<JsonElement?> { cont ->
                continuation.set(cont)
                device.updateState(ConnectionState.CONNECTED)
                // compareAndSet clears the slot only while it still holds this continuation, so
                // cancelling an old wait never drops a newer one.
                cont.invokeOnCancellation { continuation.compareAndSet(cont, null) }
            }.let {
                // A null reply, such as the one from close or connectWithMutex, becomes CANCELLED.
                if (it == null) ErrorCode.CANCELLED.toResult() else Result.Success(it)
            }
            result.also {
                device.updateState(ConnectionState.DISCONNECTED)
                close(device)
            }
        } catch (e: CancellationException) {
            // A cancelled connect is rethrown after marking the state DISCONNECTED, so it skips
            // close and resultFlow.
            device.updateState(ConnectionState.DISCONNECTED)
            throw e
        } catch (e: Exception) {
            XLogger.error(e)
            // Moves the device to the end of the order, because DevicePriorityComparator sorts
            // lower priority values first.
            device.updatePriority(Int.MAX_VALUE)
            ErrorCode.FAILED_TO_CONNECT.toResult<JsonElement>("Failed to connect via App Link").also {
                device.updateState(ConnectionState.UNREACHABLE)
            }
        }.also { resultFlow.value = it }
    }

    override fun close(terminalID: String) {
        // Wakes any connect still waiting with null, so it returns CANCELLED.
        setResult(null)
        super.close(terminalID)
    }
}
