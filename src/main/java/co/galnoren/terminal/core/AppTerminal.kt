/*
 * Runs payment-terminal actions for the app, from setup through sending to storing results.
 * initialize records app details, starts Sentry, sets the mode and network credentials, and
 * creates the database. doAction is the entry point for each action: it optionally locks the
 * device, writes a Sentry breadcrumb, optionally verifies through the network service, then calls
 * proceedAction. proceedAction builds the request, either asks the network service for a simulated
 * reply or sends over WiFi or Bluetooth, stores the outcome, and maps it to a TerminalResult.
 * Because proceedAction writes to the database that initialize creates, initialize is expected to
 * run before any action.
 */
package co.galnoren.terminal.core

import co.galnoren.terminal.core.base.TerminalCore
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ConnectionType
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.UnsupportedAction
import co.galnoren.terminal.core.data.request.VerifyRequest
import co.galnoren.terminal.core.di.getSecurity
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.storage.createDatabase
import co.galnoren.terminal.core.storage.DriverFactory
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import io.ktor.utils.io.core.toByteArray
import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryLevel
import io.sentry.kotlin.multiplatform.protocol.Breadcrumb
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

class AppTerminal : TerminalCore<Long>() {

    /**
     * Initializes app information, Sentry and the database
     */
    fun initialize(driver: DriverFactory, clientKey: String, appInfo: AppInformation, mode: TerminalMode) {
        appInformation = appInfo
        initializeSentry(appInfo)
        setTerminalMode(mode)
        // Reads the property assigned at the top of this method, so that assignment has to come
        // first.
        networkService.appInformation = appInformation
        networkService.apiKey = clientKey

        // Runs last, after the network service has its app details and key, since the service is
        // handed to the database.
        database = createDatabase(
            driver,
            getSecurity(BuildKonfig.default_encryption_key),
            security,
            networkService
        )
    }

    private fun initializeSentry(appInfo: AppInformation) {
        // Initialize
        Sentry.init { options ->
            options.dsn = BuildKonfig.SENTRY_DSN_URL
            // The callback returns the event unchanged for every level except FATAL.
            options.beforeSend = { event ->
                // Fatal events are dropped
                if (event.level != SentryLevel.FATAL) event else null
            }
        }

        // Set tags
        Sentry.configureScope { scope ->
            scope.setTag("applicationId", appInfo.appId)
            // Each tag stays on the Sentry scope and is attached to later events.
            scope.setTag("applicationName", appInfo.appName)
            scope.setTag("applicationVersionName", appInfo.version)
            scope.setTag("sdkVersionName", BuildKonfig.VERSION)
        }
    }

    /**
     * Changes only the given operation; send chooses its path from sdkConnectionType.
     */
    override fun useWifi(terminalOperation: TerminalOperation) {
        terminalOperation.connectionType = ConnectionType.WIFI
    }

    override fun setDeviceIpAddress(deviceIpAddress: String) {
        this.deviceIpAddress = deviceIpAddress
    }

    override suspend fun doAction(
        actionJob: ActionJob,
        terminalOperation: TerminalOperation,
        payload: Action,
        device: TerminalDevice,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        isSynchronize: Boolean
    ): Result<TerminalResult> {
        // The lock is taken outside the try, so if lock throws, the finally block below never runs
        // unlock; once locked, unlock runs whatever the outcome.
        if (isSynchronize) {
            terminalOperation.lock(device, payload)
        }

        // Breadcrumbs are cleared first, so only the breadcrumb for the current action is attached
        // to later events.
        Sentry.configureScope { scope ->
            scope.clearBreadcrumbs()
            scope.addBreadcrumb(
                Breadcrumb(
                    level = SentryLevel.INFO,
                    category = "transaction",
                    data = mutableMapOf(
                        "Terminal ID" to " " + device.id,
                        "Provider" to terminalOperation.terminalProvider.name,
                        "Order ID" to payload.transactionOrderID.toString(),
                        "action" to payload.terminalAction.toString(),
                    )
                )
            )
        }

        return try {
            // Verification happens only for a synchronized call with no payment request ID whose
            // operation requires it; otherwise the action proceeds directly.
            if (paymentRequestId == null && isSynchronize && terminalOperation.needVerify) {
                verify(
                    actionJob = actionJob,
                    payload = payload,
                    device = device
                ) {
                    this.proceedAction(terminalOperation, device, orderId, paymentRequestId, isSimulation, payload, isSynchronize)
                }
            } else {
                // can proceed
                proceedAction(terminalOperation, device, orderId, paymentRequestId, isSimulation, payload, isSynchronize)
            }
        } finally {
            if (isSynchronize) {
                terminalOperation.unlock(device, payload)
            }
        }
    }

    private suspend fun verify(
        actionJob: ActionJob,
        payload: Action,
        device: TerminalDevice,
        onValid: suspend () -> Result<TerminalResult>
    ): Result<TerminalResult> {
        // Skips the network call when this ActionJob has already passed verification or the
        // payload does not need it. Because isVerified is set on success, repeated calls with the
        // same job verify only once.
        if (actionJob.isVerified || !payload.isNeedVerified) return onValid.invoke()
        val response = try {
            networkService.verify(
                VerifyRequest(
                    device.id,
                    payload.servicePaymentMethod,
                    payload.transactionAmount
                )
            )
        } catch (e: Exception) {
            // A failed request never reaches onValid and is reported as INTERNAL_SERVER_ERROR.
            XLogger.error(e)
            return ErrorCode.INTERNAL_SERVER_ERROR.toResult()
        }

        // Only "SUCCESS" runs the action; "UNAUTHORIZED" maps to AUTHENTICATION_FAILED, and any
        // other code maps to INTERNAL_SERVER_ERROR with the server's message.
        return if (response.apiCode == "SUCCESS") {
            actionJob.isVerified = true
            onValid.invoke()
        } else if (response.apiCode == "UNAUTHORIZED") {
            ErrorCode.AUTHENTICATION_FAILED.toResult(response.apiMessage)
        } else {
            ErrorCode.INTERNAL_SERVER_ERROR.toResult(response.apiMessage)
        }
    }

    /// Convert Payload to base card response
    private fun payloadToResponseData(device: TerminalDevice, payload: Action): TerminalResult {
        // Builds a result from the request alone, used when there is no terminal data and on
        // cancellation.
        return TerminalResult(
            orderId = payload.transactionOrderID,
            paymentMethod = payload.paymentMethod,
            terminalId = device.id,
            amount = payload.transactionAmount
        )
    }

    private suspend fun proceedAction(
        terminalOperation: TerminalOperation,
        device: TerminalDevice,
        orderId: String?,
        requestId: String?,
        isSimulation: Boolean,
        payload: Action,
        needSynchronization: Boolean
    ): Result<TerminalResult> {
        // The request is still prepared and logged for an unsupported action. In INTEGRATION
        // simulation, the simulated reply is returned before this value is consulted.
        val unsupportedResult = if (payload is UnsupportedAction) {
            ErrorCode.UNSUPPORTED.toResult<JsonElement?>("Action not allowed")
        } else {
            null
        }

        return try {
            val requestData = terminalOperation.prepareRequestPayload(payload)
            tracePayload(requestData)
            XLogger.info { "Request Data:\n${xenJson.encodeToString(JsonObject.serializer(), JsonObject(requestData))}" }
            // Both the simulation flag and INTEGRATION mode are required; otherwise the payload
            // goes to a real device and the database is written.
            if (isSimulation && mode == TerminalMode.INTEGRATION) {
                val simulationResponse = networkService.simulation(
                    device.id,
                    payload.transactionOrderID,
                    payload.transactionAmount,
                    payload.servicePaymentMethod,
                    terminalOperation.terminalProvider.currency
                )
                return simulationResponse.toResult(terminalOperation)
            }
            // A null from send becomes UNKNOWN_ERROR "No Result". database.push later receives the
            // original result, which may be null, not this fallback.
            val result = unsupportedResult ?: send(terminalOperation, device, requestData)
            val response = if (result != null) {
                // A result without data returns early with request-derived fields and skips the
                // database write.
                if (result.data == null) {
                    return result.map { payloadToResponseData(device, payload) }
                }
                result
            } else {
                ErrorCode.UNKNOWN_ERROR.toResult("No Result")
            }
            val data = response.data
            XLogger.info("EDC Response:\n${data?.let { xenJson.encodeToString(JsonElement.serializer(), it) } ?: this}")
            // For an array, only the first element is used, and an empty array gives null. An
            // element that is not a JSON object makes jsonObject throw, which ends in the generic
            // UNKNOWN_ERROR branch.
            val jsonObject = when (data) {
                is JsonArray -> data.firstOrNull()?.jsonObject
                else -> data?.jsonObject
            }
            // Prefers the terminal ID found in the response and falls back to the device's own ID.
            val terminalId = terminalOperation.terminalID(jsonObject) ?: device.id
            database.push(
                terminalOperation,
                terminalId,
                orderId,
                requestId,
                result,
                payload
            )
            // On error, the result is mapped through toTerminalResult. On success, the parsed
            // object goes to toResult.
            val res = if (response.error != null) {
                @Suppress("UNCHECKED_CAST")
                (response.map { terminalOperation.toTerminalResult(device, it) } as Result<TerminalResult>)
            } else {
                terminalOperation.toResult(device, jsonObject)
            }
            res ?: ErrorCode.UNKNOWN_ERROR.toResult("No Result")
        } catch (e: RetryCancellationException) {
            XLogger.debug("RetryCancellationException: Refresh Transaction")
            throw e
        } catch (e: CancellationException) {
            Result.Error(
                payloadToResponseData(device, payload),
                ErrorCode.CANCELLED.toError()
            )
        } catch (e: Exception) {
            // Any other failure, including JSON shape errors, becomes UNKNOWN_ERROR with the
            // exception message appended.
            XLogger.error(e)
            e.printStackTrace()
            ErrorCode.UNKNOWN_ERROR.toResult("Failed to send the payload - ${e.message}")
        }
    }

    private suspend fun send(
        terminalOperation: TerminalOperation,
        device: TerminalDevice?,
        payload: Map<String, JsonElement>,
    ): Result<JsonElement?>? {
        // Only the WiFi path uses ports. An empty list makes first() throw and a non-numeric port
        // makes toInt() throw; both end in proceedAction's generic catch.
        val ports = terminalOperation.terminalProvider.ports
        return when (terminalOperation.sdkConnectionType) {
            ConnectionType.WIFI -> {
                // A missing device returns null, which proceedAction reports as "No Result".
                device ?: return null
                val port = ports.first().toInt()
                // An operation without a websocket service cannot use WiFi and gets UNSUPPORTED.
                val websocketService = terminalOperation.websocketService ?: return ErrorCode.UNSUPPORTED.toResult("Unsupported connection type")
                websocketService.connectWithMutex(
                    device,
                    port,
                    payload
                )
            }

            ConnectionType.BLUETOOTH -> {
                val bluetoothService = terminalOperation.bluetoothService ?: return ErrorCode.UNSUPPORTED.toResult("Unsupported connection type")
                // Connection is checked before sending, so nothing is written while disconnected.
                val isConnected = terminalOperation.isBluetoothConnected()
                if (!isConnected) {
                    ErrorCode.NOT_CONNECTED.toResult("Bluetooth is not connected")
                } else {
                    // The map's string form followed by a newline is sent as bytes.
                    bluetoothService.send("$payload\n".toByteArray())
                }
            }

            else -> ErrorCode.UNSUPPORTED.toResult("Unsupported connection type")
        } ?: ErrorCode.UNSUPPORTED.toResult("Unsupported connection type")
    }

    override fun disconnect(terminalOperation: TerminalOperation) {
        terminalOperation.disconnect()
    }

    override fun wifiState(terminalOperation: TerminalOperation): Flow<ConnectionState> {
        // Operations without a websocket service get a flow that emits UNSUPPORTED once.
        return terminalOperation.websocketService?.stateFlow?.asStateFlow() ?: flowOf(ConnectionState.UNSUPPORTED)
    }

    override fun connectionState(terminalOperation: TerminalOperation): Flow<ConnectionState> {
        return terminalOperation.connectionState
    }

    override fun transformValue(json: JsonPrimitive?): Long {
        // A missing or non-numeric value becomes 0, so "42" gives 42 and "4.5" gives 0.
        return json?.longOrNull ?: 0L
    }

    override fun transformValue(json: String?): Long {
        // The same rule applies to plain strings: "12a" and null both give 0.
        return json?.toLongOrNull() ?: 0L
    }
}
