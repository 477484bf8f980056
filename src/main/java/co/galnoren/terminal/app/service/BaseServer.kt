/*
 * Exposes an HTTP API that turns POSTed JSON into terminal commands and sends back their results.
 * setupRouting installs CORS and maps four command routes to execute and one history route to
 * queryHistories. Each request first passes headerChecker. executeInternal then builds a Command
 * from the body and headers, runs it through TerminalH2H on an IO coroutine and suspends until it
 * finishes, and execute turns the Result into an error or data response. Subclasses provide
 * runServer and may override setupAbortObserver and isSupported, while the state flows publish
 * address, running state and port to observers.
 */
package co.galnoren.terminal.app.service

import co.galnoren.terminal.core.util.prettyJson
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.getHttpResponseCode
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.data.response.PayPayload
import co.galnoren.terminal.core.data.response.PrintReceiptPayload
import co.galnoren.terminal.core.data.response.RefundPayload
import co.galnoren.terminal.core.data.response.SettlementPayload
import co.galnoren.terminal.core.data.response.VoidPayload
import co.galnoren.terminal.core.util.TerminalConstants
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.engine.EmbeddedServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

abstract class BaseServer {
    /**
     * Writable backing flow for ipAddress; it starts at null, and outside code reads only the
     * read-only view.
     */
    protected var ipAddressFlow: MutableStateFlow<String?> = MutableStateFlow(null)
    val ipAddress: StateFlow<String?> = ipAddressFlow.asStateFlow()
    /**
     * stop sets this to false; observers read it through serviceState.
     */
    internal var serviceStateFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val serviceState: StateFlow<Boolean> = serviceStateFlow.asStateFlow()
    /**
     * This stays null until a subclass assigns it; while it is null, stop skips the shutdown call
     * but still reports the service as stopped.
     */
    internal var server: EmbeddedServer<*, *>? = null
    /**
     * This starts at TerminalConstants.SERVER_PORT and is exposed read-only through port.
     */
    internal val portFlow: MutableStateFlow<Int> = MutableStateFlow(TerminalConstants.SERVER_PORT)
    val port: StateFlow<Int> = portFlow.asStateFlow()
    /**
     * This is false unless a subclass overrides it.
     */
    open val isSupported: Boolean = false

    /**
     * Stopping and starting are wrapped in separate try blocks, so a failure while stopping
     * TerminalH2H or the server is logged and runServer is still attempted. Errors from runServer
     * are logged, not rethrown.
     */
    suspend fun restart() {
        try {
            TerminalH2H.stop()
            stop()
        } catch (ex: Exception) {
            XLogger.error(ex)
        }

        try {
            runServer()
        } catch (ex: Exception) {
            XLogger.error(ex)
        }
    }

    suspend fun stop() {
        // Zero grace period and zero timeout, so the server does not wait for in-flight calls to
        // finish.
        server?.stopSuspend(0L, 0L)
        serviceStateFlow.value = false
    }

    suspend fun queryHistories(context: RoutingContext) {
        XLogger.debug("[execute] Query ")
        // headerChecker has already written the rejection response, so this only returns.
        if (!headerChecker(context)) return

        try {
            // A missing or malformed body falls back to a default HistoryQuery instead of failing
            // the request.
            val queryData = try {
                val body = context.call.receiveText()
                getConverter(context).decodeFromString<HistoryQuery>(body)
            } catch (_: Exception) {
                HistoryQuery()
            }

            val providerID = context.call.request.headers["provider"] ?: return
            XLogger.debug("[Header] provider: $providerID")

            val operation = TerminalH2H.getProvider(providerID) ?: return
            XLogger.debug("[operation] operation: $operation")

            // Each requested command is mapped by the provider to a list of actions. Commands it
            // returns null for are dropped, and the lists are flattened. For example, [A,B], null
            // and [C] yield [A,B,C].
            val actionList = queryData.commands
                .mapNotNull { operation.toActions(it) }
                .flatten()
            val from = queryData.from
            val to = queryData.to
            XLogger.debug("[operation] from: $from")
            XLogger.debug("[operation] to: $to")

            val records =
                operation.transactionRecords(
                    actions = actionList,
                    statuses = queryData.statuses,
                    from = from,
                    to = to,
                )

            context.call.respondText(
                text = getConverter(context).encodeToString(records),
            )
        } catch (e: Exception) {
            // Any exception while reading records or encoding them becomes INVALID_REQUEST with
            // the exception text. The status comes from the error code's HTTP mapping, or 400 if
            // it has none.
            val errorResult: Result<Unit> = ErrorCode.INVALID_REQUEST.toResult(e.toString())
            context.call.respondText(
                text = getConverter(context).encodeToString(errorResult.error),
                status =
                    HttpStatusCode.fromValue(
                        (ErrorCode.INVALID_REQUEST.getHttpResponseCode() ?: 400),
                    ),
            )
        }
    }

    /**
     * Compares the X-API-KEY header with TerminalApp.clientKey. On a mismatch it writes an
     * AUTHENTICATION_FAILED response and returns false, so callers must return without responding
     * again.
     */
    internal suspend fun headerChecker(context: RoutingContext): Boolean {
        val receivedApiKey: String? =
            try {
                context.call.request.headers["X-API-KEY"]
            } catch (_: Exception) {
                null
            }

        if (receivedApiKey != TerminalApp.clientKey) {
            XLogger.debug("[Header] X-API-KEY does not match the configured client key")
            context.call.respondText(
                text =
                    getConverter(context).encodeToString(
                        ErrorData.serializer(),
                        ErrorCode.AUTHENTICATION_FAILED.toError("The API key in the request headers does not match the one configured in the Acme Terminal Hub."),
                    ),
                status =
                    HttpStatusCode.fromValue(
                        (
                            ErrorCode.AUTHENTICATION_FAILED
                                .getHttpResponseCode()
                                ?: 0
                        ),
                    ),
            )

            return false
        }

        return true
    }

    /**
     * Only the exact header value "true" selects prettyJson; an absent header or any other value
     * uses xenJson.
     */
    private fun getConverter(context: RoutingContext): Json =
        when (context.call.request.headers["pretty-print"]) {
            "true" -> prettyJson
            else -> xenJson
        }

    suspend fun execute(
        context: RoutingContext,
        commandType: CommandType,
    ) {
        // A null result means headerChecker rejected the call and already responded.
        val result =
            executeInternal(
                context = context,
                commandType = commandType,
            ) ?: return

        try {
            val error = result.error

            // DUPLICATED errors skip the error branch and fall through to the data branch. A
            // duplicate that carries data is therefore answered like a success, and one without
            // data gets no body from this method.
            if (error != null && error.code != ErrorCode.DUPLICATED) {
                context.call.respondText(
                    text =
                        getConverter(context).encodeToString(
                            ErrorData.serializer(),
                            error,
                        ),
                    status =
                        HttpStatusCode.fromValue(
                            (error.code.getHttpResponseCode() ?: 400),
                        ),
                )
            } else {
                val data = result.data

                if (data != null) {
                    context.call.respondText(
                        text =
                            getConverter(context).encodeToString(
                                TerminalResult.serializer(),
                                data,
                            ),
                    )
                }
            }
        } catch (e: Exception) {
            // Failures while writing the response are only logged.
            XLogger.error(e)
        }
    }

    /**
     * Returns null only when the header check fails. Every other failure comes back as a Result
     * carrying an error, which execute then sends.
     */
    private suspend fun executeInternal(
        context: RoutingContext,
        commandType: CommandType,
    ): Result<TerminalResult>? {
        if (!headerChecker(context)) return null
        val jsonObject: JsonObject =
            try {
                // A blank body returns "Body is empty". A body that is valid JSON but not an
                // object throws at jsonObject and is reported as a parse error by the catch below.
                context.call
                    .receiveText()
                    .takeIf { it.isNotBlank() }
                    ?.let { getConverter(context).parseToJsonElement(it).jsonObject }
                    ?: return ErrorCode.INVALID_REQUEST.toResult("Body is empty")
            } catch (e: Exception) {
                return ErrorCode.INVALID_REQUEST.toResult("Parse Error: $e")
            }

        val simulation =
            try {
                // Simulation mode is on only for the exact value "true".
                context.call.request.headers["simulation"] == "true"
            } catch (_: Exception) {
                false
            }
        val provider =
            try {
                context.call.request.headers["provider"]
            } catch (_: Exception) {
                null
            }
                ?: return ErrorCode.INVALID_REQUEST.toResult("provider not provide")

        // Convert
        val requestData =
            try {
                // The same parsed object is decoded into RequestData here and is also passed
                // unchanged as rawPayload on the Command.
                getConverter(context).decodeFromJsonElement(
                    RequestData.serializer(),
                    jsonObject,
                )
            } catch (e: Exception) {
                return ErrorCode.INVALID_REQUEST.toResult("Parse Error: $e")
            }

        // Only SETTLE may omit payment_method. The PAY, VOID and PRINT_RECEIPT branches below can
        // rely on it being set.
        if (commandType != CommandType.SETTLE && requestData.paymentMethod == null) {
            return ErrorCode.INVALID_REQUEST.toResult("Missing 'payment_method' field")
        }

        // Reject the request while the terminal is locked
        val isLocked =
            TerminalH2H.getProvider(provider)?.isLocked(
                TerminalDevice(requestData.terminalId ?: "", ""),
            ) ?: false

        // An unknown provider counts as unlocked, and a missing terminalId is checked as an empty
        // string.
        if (isLocked) {
            return ErrorCode.TERMINAL_BUSY.toResult()
        }

        XLogger.debug("[Request] $requestData")

        // Build the command payload
        val payload =
            when (commandType) {
                // PAY carries the single payment method in a list; the check above guarantees it
                // is not null here.
                CommandType.PAY ->
                    PayPayload(
                        requestAmount = requestData.requestAmount,
                        paymentMethods = listOfNotNull(requestData.paymentMethod),
                    )

                CommandType.REFUND -> RefundPayload()
                // For QRIS, terminalReference is split on "|": VOID takes the first segment and
                // PRINT_RECEIPT the last. With "A|B", VOID uses "A" and the receipt uses "B".
                // Without a "|", both use the whole string.
                CommandType.VOID ->
                    VoidPayload(
                        transactionId =
                            if (requestData.paymentMethod == HttpPaymentMethod.QRIS.value) {
                                requestData.terminalReference?.split("|")?.firstOrNull()
                            } else {
                                requestData.terminalReference
                            },
                        paymentMethod = requestData.paymentMethod,
                    )

                CommandType.SETTLE ->
                    SettlementPayload(
                        paymentMethod = requestData.paymentMethod,
                    )

                CommandType.PRINT_RECEIPT ->
                    PrintReceiptPayload(
                        transactionId =
                            if (requestData.paymentMethod == HttpPaymentMethod.QRIS.value) {
                                requestData.terminalReference?.split("|")?.lastOrNull()
                            } else {
                                requestData.terminalReference
                            },
                        paymentMethod = requestData.paymentMethod,
                    )

                // UNKNOWN yields no payload, which makes the Command construction below return
                // UNKNOWN_ERROR.
                CommandType.UNKNOWN -> null
            }

        // The elvis return inside the data argument leaves executeInternal before any command
        // runs.
        val request =
            Command(
                terminalId = requestData.terminalId,
                orderId = requestData.orderId,
                provider = provider,
                type = commandType,
                rawPayload = jsonObject,
                data =
                    payload
                        ?: return ErrorCode.UNKNOWN_ERROR.toResult(),
            )

        // Suspends the request coroutine while TerminalH2H runs on a new IO scope. Exceptions are
        // converted to INTERNAL_SERVER_ERROR, so the job resumes the continuation whether the call
        // succeeds or throws. Cancelling the request cancels the job.
        val result: Result<TerminalResult>? =
            suspendCancellableCoroutine { continuation ->
                val job =
                    CoroutineScope(Dispatchers.IO).launch {
                        val operationResult: Result<TerminalResult>? =
                            try {
                                TerminalH2H.execute(
                                    request = request,
                                    simulation = simulation,
                                    onInProgress = {},
                                )
                            } catch (e: Exception) {
                                XLogger.error(e)
                                ErrorCode.INTERNAL_SERVER_ERROR.toResult()
                            }
                        continuation.resume(operationResult)
                    }

                // Called right after the job is launched, so an override can watch the call while
                // the command is still running.
                setupAbortObserver(
                    call = context.call,
                    provider = provider,
                    requestData = requestData,
                )

                continuation.invokeOnCancellation {
                    job.cancel()
                }
            }

        // A null outcome from TerminalH2H.execute is reported as UNKNOWN_ERROR.
        return result ?: ErrorCode.UNKNOWN_ERROR.toResult()
    }

    /**
     * A no-op hook; subclasses can override it to react to the call while a command runs.
     */
    open fun setupAbortObserver(
        call: RoutingCall,
        provider: String,
        requestData: RequestData,
    ) {
    }

    internal fun setupRouting(application: Application) {
        // Allows any origin and any header, the default methods plus OPTIONS, PUT, DELETE and
        // PATCH, credentials and non-simple content types.
        application.install(CORS) {
            anyHost()
            allowHeaders { true }
            HttpMethod.DefaultMethods.forEach { allowMethod(it) }
            allowMethod(HttpMethod.Options)
            allowMethod(HttpMethod.Put)
            allowMethod(HttpMethod.Delete)
            allowMethod(HttpMethod.Patch)
            allowCredentials = true
            allowNonSimpleContentTypes = true
        }

        application.routing {
            post("/commands/pay") {
                execute(
                    context = this,
                    commandType = CommandType.PAY,
                )
            }

            // The cancel route sends a VOID command.
            post("/commands/cancel") {
                execute(
                    context = this,
                    commandType = CommandType.VOID,
                )
            }

            post("/commands/receipt") {
                execute(
                    context = this,
                    commandType = CommandType.PRINT_RECEIPT,
                )
            }

            post("/commands/settlement") {
                execute(
                    context = this,
                    commandType = CommandType.SETTLE,
                )
            }

            // History queries bypass execute and return records instead of a TerminalResult.
            post("/commands/histories") {
                queryHistories(
                    context = this,
                )
            }
        }
    }

    /**
     * restart calls this after stopping, and any exception it throws is logged there.
     */
    abstract suspend fun runServer()
}
