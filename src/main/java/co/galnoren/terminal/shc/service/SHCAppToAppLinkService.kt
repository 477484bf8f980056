/*
 * Launches an external provider app with transaction parameters and suspends until that app's
 * result is handed back through setResult. connect builds a string map from the payload, starts
 * the app by intent, then parks its coroutine in a single shared continuation slot. setResult,
 * connectWithMutex and close all resume that slot, so a waiting connect finishes with a result or,
 * on null, as cancelled. Every connect outcome is also published to resultFlow.
 */
package co.galnoren.terminal.shc.service

import android.content.Intent
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.service.TerminalCommunicationService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.shc.SHCProviderAppLauncher
import co.galnoren.terminal.shc.TerminalSHC
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class SHCAppToAppLinkService(
    private val launcher: SHCProviderAppLauncher,
    private val resultFlow: MutableStateFlow<Result<JsonElement>>
) : TerminalCommunicationService() {

    /**
     * Holds at most one waiting connect call; a newer connect overwrites the slot, so only the
     * latest caller can be resumed by setResult.
     */
    private var continuation = AtomicReference<CancellableContinuation<JsonElement?>?>(null)
    internal fun setResult(result: JsonElement?) {
        // getAndSet clears the slot before resuming, so a second call finds null and does nothing,
        // and a continuation is never resumed twice.
        continuation.getAndSet(null)?.resume(result)
    }

    override suspend fun connectWithMutex(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?
    ): Result<JsonElement> {
        // Releases any connect still waiting, which then ends as CANCELLED, before the base mutex
        // path runs.
        setResult(null)
        return super.connectWithMutex(device, port, payload)
    }


    override suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?
    ): Result<JsonElement> {
        setResult(null)
        // The value of this whole try, whether success or error, is written to resultFlow at the
        // end.
        return try {
            val params = hashMapOf("Package_Name" to launcher.packageName,
                "Activity_Name" to launcher.activityName).apply {
                // Primitive values are stored by their raw content, e.g. "amount": 100 becomes
                // "100". Objects and arrays throw in jsonPrimitive and fall back to their JSON
                // text, and JsonNull becomes "null".
                payload?.forEach { (key, value) ->
                    put(key, try {
                        value.jsonPrimitive.contentOrNull ?: value.toString()
                    } catch (e: Exception) {
                        value.toString()
                    })
                }
            }
            val packageName = TerminalSHC.packageName
            val appLaunched = launcher.launchApp(device, packageName) {
                action = Intent.ACTION_SENDTO
                setClassName(
                    packageName, "com.sc.mf919.java.activity.TransactionReceiver"
                )
                type = "text/plain"
                putExtra("txn_map", params)
            }
            val result = if (!appLaunched) {
                ErrorCode.FAILED_TO_CONNECT.toResult("Application not running")
            } else suspendCancellableCoroutine<JsonElement?> { cont ->
                // Suspends until the provider app delivers its result through setResult
                continuation.set(cont)
                device.updateState(ConnectionState.CONNECTED)
                // compareAndSet clears the slot only if it still holds this continuation, so a
                // newer caller's waiter is kept.
                cont.invokeOnCancellation {
                    continuation.compareAndSet(cont, null)
                }
            }.let {
                // A null result comes from setResult(null) and maps to CANCELLED.
                if (it == null) {
                    ErrorCode.CANCELLED.toResult()
                } else Result.Success(it)
            }
            result.also {
                device.updateState(ConnectionState.DISCONNECTED)
                close(device)
            }
        } catch (e: RetryCancellationException) {
            device.updateState(ConnectionState.DISCONNECTED)
            throw e
        } catch (e: CancellationException) {
            device.updateState(ConnectionState.DISCONNECTED)
            throw e
        } catch (e: Exception) {
            e.message?.let { XLogger.debug(it) }
            device.updatePriority(Int.MAX_VALUE)
            XLogger.error(e)
            ErrorCode.FAILED_TO_CONNECT.toResult<JsonElement>(
                "Failed to connect via App Link"
            ).also {
                device.updateState(ConnectionState.UNREACHABLE)
            }
        }.also { resultFlow.value = it }
    }

    override fun close(terminalID: String) {
        // Resumes any pending connect with null, so it returns CANCELLED.
        setResult(null)
        super.close(terminalID)
    }
}
