/*
 * Wraps a Ktor HTTP client for a terminal backend: it posts transactions, refunds, voids, logs,
 * verifications, simulations, version checks and command callbacks, and reads pending commands and
 * liveness. Every request passes through one HttpSend interceptor that reads the mutable apiKey
 * and appInformation fields at send time, so changing them affects only later requests. Relative
 * paths are resolved against apiUrl through defaultRequest. Each method turns the response into
 * its own return shape: some decode the body as-is, while others map the HTTP status into a
 * TransactionResponse, a SimulationResponse or a Result.
 */
package co.galnoren.terminal.core.service

import co.galnoren.terminal.core.AppInformation
import co.galnoren.terminal.core.BuildKonfig
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.request.CheckVersionRequest
import co.galnoren.terminal.core.data.request.LogsRequest
import co.galnoren.terminal.core.data.request.RawTransactionsRequest
import co.galnoren.terminal.core.data.request.SimulationRequest
import co.galnoren.terminal.core.data.request.TransactionsRequest
import co.galnoren.terminal.core.data.request.VerifyRequest
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.data.response.SimulationResponse
import co.galnoren.terminal.core.data.response.TransactionResponse
import co.galnoren.terminal.core.di.getAppModule
import co.galnoren.terminal.core.di.getPlatform
import co.galnoren.terminal.core.util.XLogger
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.plugin
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class InternalNetworkService(
    private val apiUrl: String
) {
    /**
     * The interceptor reads this on every send; while it is blank, no X-API-Key header is added.
     */
    internal var apiKey: String = ""
    /**
     * While null, the app_ID and app_version headers are left off.
     */
    internal var appInformation: AppInformation? = null

    companion object {
        private const val TRANSACTIONS_PATH = "transactions"
        private const val VOID_URL = "transactions/void"
        private const val REFUND_URL = "transactions/refund"
        private const val VERIFY_URL = "transactions/verify"
        private const val LOGS_URL = "logs"
        private const val SIMULATION_URL = "simulation"
        private const val VERSION_CHECK_URL = "versions/check"
        private const val COMMANDS_CANCEL_VOID_URL = "commands/cancel-void"
        private const val COMMANDS_URL = "commands"
        private const val BRI_CALLBACKS_URL = "callbacks"
        private const val HEALTH = "healthcheck/liveness"

        /**
         * logs and commandCallback use the first entry, "SUCCESS", to build their success
         * response.
         */
        internal val successCodes = listOf("SUCCESS", "DUPLICATED_ERROR", "NOT_FOUND")
    }

    private val client = getAppModule().apiClient {
        install(ContentNegotiation) {
            // ignoreUnknownKeys lets extra server fields pass without failing decoding.
            // explicitNulls = false leaves null properties out of outgoing JSON.
            json(Json {
                encodeDefaults = true
                isLenient = true
                allowSpecialFloatingPointValues = true
                allowStructuredMapKeys = true
                prettyPrint = false
                useArrayPolymorphism = false
                ignoreUnknownKeys = true
                explicitNulls = false
            })
        }

        defaultRequest {
            // Constant paths such as "transactions" are resolved relative to this base URL.
            url(apiUrl)
        }
    }.also {
        // The headers are appended inside the interceptor, not at build time, so each request
        // carries the current apiKey and appInformation.
        it.plugin(HttpSend).intercept { request ->
            try {
                if (apiKey.isNotBlank()) {
                    request.headers.append("X-API-Key", apiKey)
                }
                request.headers.append("version", BuildKonfig.VERSION)
                request.headers.append("platform", getPlatform().name)
                appInformation?.let {
                    request.headers.append("app_ID", it.appId)
                    request.headers.append("app_version", it.version)
                }

                execute(request)
            } catch (e: Exception) {
                // Log the failure and send a GET once more
                XLogger.error(e)
                // A cancelled call, or a POST that may already have reached the server, throws at
                // once. If the second send of a GET also throws, the exception reaches the caller.
                if (e is CancellationException || request.method != HttpMethod.Get) throw e
                execute(request)
            }
        }
    }

    suspend fun transactions(
        terminalId: String,
        request: JsonElement
    ): TransactionResponse {
        // The body is decoded whatever the status, so a non-2xx reply that does not fit
        // TransactionResponse throws to the caller. refund and void follow the same pattern.
        return client.post(TRANSACTIONS_PATH) {
            contentType(ContentType.Application.Json)
            setBody(RawTransactionsRequest(terminalId, request))
        }.body()
    }

    suspend fun refund(
        terminalId: String,
        request: JsonElement
    ): TransactionResponse {
        return client.post(REFUND_URL) {
            contentType(ContentType.Application.Json)
            setBody(RawTransactionsRequest(terminalId, request))
        }.body()
    }

    suspend fun void(
        terminalId: String,
        request: JsonElement
    ): TransactionResponse {
        return client.post(VOID_URL) {
            contentType(ContentType.Application.Json)
            setBody(RawTransactionsRequest(terminalId, request))
        }.body()
    }

    suspend fun logs(request: LogsRequest): TransactionResponse {
        val response = client.post(LOGS_URL) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // Statuses 200 to 210 count as success without reading the body; a 204, for example,
        // returns code "SUCCESS". Any other status tries to decode the server's error body.
        if (response.status.value in 200..<211) {
            return TransactionResponse(successCodes.first())
        } else {
            return try {
                response.body()
            } catch (e: Exception) {
                XLogger.error(e)
                // If the error body cannot be decoded, the caller gets a default-constructed
                // response instead of an exception.
                TransactionResponse()
            }
        }
    }

    suspend fun verify(request: VerifyRequest): TransactionResponse {
        val response = client.post(VERIFY_URL) {
            contentType(ContentType.Application.Json)
            // The verify request is wrapped together with its own serialNumber.
            setBody(TransactionsRequest(request.serialNumber, request))
        }
        // The body is decoded before the status is checked, so even a 401 reply must decode as a
        // TransactionResponse or this call throws.
        val transactionResponse: TransactionResponse = response.body()

        // On 401 the code is replaced with "UNAUTHORIZED", but the server's apiMessage is kept.
        if (response.status.value == 401) {
            return TransactionResponse(
                code = "UNAUTHORIZED",
                message = transactionResponse.apiMessage
            )
        }

        return transactionResponse
    }

    suspend fun simulation(
        terminalId: String,
        orderID: String?,
        amount: Double,
        paymentMethod: String,
        currency: String
    ): SimulationResponse {
        val response = client.post(SIMULATION_URL) {
            contentType(ContentType.Application.Json)
            setBody(
                SimulationRequest(
                    orderID,
                    terminalId,
                    paymentMethod,
                    amount,
                    currency,
                )
            )
        }
        if (response.status.value in 200..<300) {
            return response.body()
        }

        // Picks the first ErrorCode whose responseCode equals the status. A status with no
        // matching entry, such as 418 if none declares it, becomes UNKNOWN_ERROR.
        val errorCode = ErrorCode.entries.find {
            it.responseCode == response.status.value
        } ?: ErrorCode.UNKNOWN_ERROR

        return SimulationResponse(errorCode = errorCode)
    }

    suspend fun commands(terminalIds: List<String>): Result<List<Command>> {
        // Repeats the terminal_ids parameter once per id. ["a","b"] gives
        // "commands?terminal_ids=a&terminal_ids=b", and an empty list gives "commands?".
        val path = buildString {
            append(COMMANDS_URL)
            append("?")
            append(terminalIds.joinToString("&") { "terminal_ids=$it" })
        }
        // Because this is a GET, the interceptor sends it a second time if the first send throws.
        val response = client.get(path) {
            contentType(ContentType.Application.Json)
        }

        if (response.status.value in 200..<300) {
            // The nullable type lets a null JSON body decode without throwing.
            return Result.Success(response.body<List<Command>?>())
        }

        // A non-2xx reply carries no exception; its body is decoded as optional ErrorData.
        return Result.Error(null, response.body<ErrorData?>())
    }

    internal suspend fun checkVersion(appInformation: AppInformation): LatestVersion {
        return client.post(VERSION_CHECK_URL) {
            contentType(ContentType.Application.Json)
            // The version comes from the argument, not from the appInformation field that supplies
            // the headers.
            setBody(CheckVersionRequest(appInformation.version, getPlatform().name))
        }.body()
    }

    suspend fun health(): Result<Unit> {
        val response = client.get(HEALTH) {
            contentType(ContentType.Application.Json)
        }
        // Any 2xx status means live; nothing in the body is read.
        if (response.status.value in 200..299) {
            return Result.Success(Unit)
        }
        // A failed check carries no error data.
        return Result.Error(null)
    }

    suspend fun commandCallback(
        terminalId: String,
        request: JsonElement
    ): TransactionResponse {
        val response = client.post(BRI_CALLBACKS_URL) {
            contentType(ContentType.Application.Json)
            setBody(RawTransactionsRequest(terminalId, request))
        }
        // Uses the same status mapping as logs: 200 to 210 means success, and other statuses fall
        // back to decoding the error body or a default response.
        if (response.status.value in 200..<211) {
            return TransactionResponse(successCodes.first())
        } else {
            return try {
                response.body()
            } catch (e: Exception) {
                XLogger.error(e)
                TransactionResponse()
            }
        }
    }
}
