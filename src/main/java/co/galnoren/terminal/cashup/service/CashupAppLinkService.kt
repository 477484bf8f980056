/*
 * Runs a payment request through the provider app. connect launches the app with the payload
 * turned into intent extras, then suspends until setResult resumes the stored continuation. A
 * failed launch or a null answer becomes CANCELLED. The outcome is published to resultFlow and
 * returned, and on every exit path the device is set DISCONNECTED and closed. connectWithMutex
 * first resumes any pending wait with null, so an earlier request ends as cancelled before the new
 * one starts.
 */
package co.galnoren.terminal.cashup.service

import co.galnoren.terminal.cashup.CashupProviderAppLauncher
import co.galnoren.terminal.cashup.TerminalCashup
import co.galnoren.terminal.cashup.activity.ResultActivity
import co.galnoren.terminal.cashup.data.CashupConstant
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.service.TerminalCommunicationService
import co.galnoren.terminal.core.util.XLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CashupAppLinkService(
    private val providerAppLauncher: CashupProviderAppLauncher,
    private val resultFlow: MutableStateFlow<Result<JsonElement>>
) : TerminalCommunicationService() {

    /**
     * Holds the suspended connect call between launch and setResult. Only one request can wait at
     * a time.
     */
    var continuation: Continuation<Result<JsonElement>?>? = null


    override suspend fun connectWithMutex(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?
    ): Result<JsonElement> {
        setResult(null)
        return super.connectWithMutex(device, port, payload)
    }


    override suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?
    ): Result<JsonElement> {
        updateState(device, ConnectionState.CONNECTING)
        val launched = providerAppLauncher.launchApp(device, TerminalCashup.packageName) {
            XLogger.debug("[Request Data] $payload")
            payload?.let {
                // TRANSACTION_TYPE is sent as its own extra and again inside the joined params.
                val paymentType = payload[CashupConstant.TRANSACTION_TYPE]?.jsonPrimitive?.contentOrNull
                putExtra(CashupConstant.TRANSACTION_TYPE, paymentType)

                // JSON nulls are dropped and values are joined unescaped, e.g. {amount: 5000,
                // note: null} gives "amount=5000".
                val params = payload.mapNotNull { entry ->
                    val value = entry.value.jsonPrimitive.contentOrNull
                    value?.let {
                        "${entry.key}=$value"
                    }
                }.joinToString("&")

                putExtra(ResultActivity.PARAMS, params)
            }

            // The same intent, now carrying the extras, is handed back to the launcher.
            return@launchApp this
        }
        val result = try {
            if (launched) {
                // Suspends until setResult delivers the provider app's answer
                suspendCancellableCoroutine<Result<JsonElement>?> {
                    // The state turns CONNECTED when the wait begins. The continuation is kept so
                    // setResult can resume it.
                    updateState(device, ConnectionState.CONNECTED)
                    continuation = it
                }
            } else {
                // A launch that did not happen is treated like a null answer and is reported as
                // CANCELLED below.
                null
            }

        } catch (e: Exception) {
            // Cancellation of the waiting coroutine also lands here, and it is reported as
            // UNKNOWN_ERROR, not CANCELLED.
            updateState(device, ConnectionState.DISCONNECTED)
            close(device.id)
            return ErrorCode.UNKNOWN_ERROR.toResult()
        }

        var answer: Result<JsonElement>?
        try {
            answer = result ?: ErrorCode.CANCELLED.toResult()
            resultFlow.value = answer

            // The value is read back from resultFlow, so the caller gets what the flow now holds.
            val returnValue = resultFlow.value
            updateState(device, ConnectionState.DISCONNECTED)
            close(device.id)
            return returnValue
        } catch (e: Exception) {
        }
        updateState(device, ConnectionState.DISCONNECTED)
        close(device.id)
        return ErrorCode.UNKNOWN_ERROR.toResult()


    }


    /**
     * Set result
     *
     * @param result
     */
    fun setResult(result: Result<JsonElement>?) {
        // Resuming with null makes the waiting connect report CANCELLED. Clearing the field
        // afterwards keeps a later call from resuming the same continuation twice.
        continuation?.resume(result)
        continuation = null
    }


}
