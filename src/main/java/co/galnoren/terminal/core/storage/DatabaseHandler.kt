/*
 * Stores each terminal result as an encrypted transaction row plus a service row, then sends them
 * to the backend and records how far each got. push writes both rows, and then either launches a
 * background sync of every unsynced row or suspends while rows for one paymentRequestId are sent.
 * The two async overloads do the work. The first selects rows under queryMutex and hands them to
 * syncData. The second sends one row's service payload and log, writes its sync flag under
 * syncMutex and reschedules itself until it succeeds. sendingIds is shared by all these
 * coroutines, so a row is sent by only one of them at a time.
 */
package co.galnoren.terminal.core.storage

import co.galnoren.terminal.core.Database
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.InternalTerminalDevice
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Service
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.Transactions
import co.galnoren.terminal.core.data.request.LogsRequest
import co.galnoren.terminal.core.data.response.CommandConstants.COMMAND_ID_PREFIX
import co.galnoren.terminal.core.data.response.TransactionResponse
import co.galnoren.terminal.core.di.BaseSecurity
import co.galnoren.terminal.core.service.InternalNetworkService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import io.sentry.kotlin.multiplatform.Sentry
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.FormatStringsInDatetimeFormats
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * The database argument may be null and is only passed on to BaseDatabaseHandler; security is
 * overridden so the handler encrypts with the same instance as the base.
 */
class DatabaseHandler(
    private val networkService: InternalNetworkService,
    database: Database?,
    override val security: BaseSecurity
) : BaseDatabaseHandler(database, security) {
    /**
     * Formats the UTC time written with each replaceService and replaceTransactions call, using
     * formatPattern from the base handler.
     */
    @OptIn(FormatStringsInDatetimeFormats::class)
    val dateTimeFormat: DateTimeFormat<LocalDateTime> = LocalDateTime.Format {
        byUnicodePattern(formatPattern)
    }

    /**
     * Ids of the rows whose sending, or retrying, has not ended, so a later sync does not send them
     * again.
     */
    private val sendingIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Does nothing when result or its data is null, so no row is stored and no sync starts.
     */
    internal suspend fun push(terminalOperation: TerminalOperation, tid: String, orderId: String?, paymentRequestId: String?, result: Result<JsonElement?>?, request: Action) {
        result?.data?.let {
            val payload = request.data
            XLogger.debug("[Database] payload: $payload")
            val action = request.terminalAction
            XLogger.debug("[Database] action: $action")

            try {
                // A null terminalResult stores the status as "-" through insertData.
                val terminalResult = terminalOperation.toTerminalResult(InternalTerminalDevice(tid, ""), it)

                // Map plus lets the new entry win, so a "timestamp" key already in the payload is
                // replaced in the stored request. The service payload built below gets the payload
                // without it.
                val data = insertData(
                    it,
                    tid,
                    orderId,
                    paymentRequestId,
                    "$action",
                    payload + mapOf("timestamp" to JsonPrimitive(Clock.System.now().toEpochMilliseconds())),
                    terminalResult?.status,
                    terminalOperation.terminalProvider.name
                )
                // If paymentRequestId is the command prefix followed by 42, the response sent on
                // gets "command_id" set to "42"; any other id leaves the response unchanged.
                val responsePayload = if (data.paymentRequestId?.startsWith(COMMAND_ID_PREFIX) == true) {
                    JsonObject(it.jsonObject.toMutableMap().apply {
                        put("command_id", JsonPrimitive(data.paymentRequestId.substring(COMMAND_ID_PREFIX.length)))
                    })
                } else {
                    it.jsonObject
                }
                // The pair's first value is stored as the service type, which the sending async
                // matches against PAYMENT, CALLBACK or VOID; its second value is the optional
                // payload.
                val command = terminalOperation.toServicePayload(JsonObject(payload), responsePayload, data)
                // Stored with sync flag 0 so the sender treats it as not yet sent. A null second
                // value stores no payload, and the sender then marks the row as flag 1 without any
                // network call.
                insertService(
                    data.id,
                    command.second?.let { command ->
                        security.encrypt(xenJson.encodeToString(command.jsonObject)).data
                    },
                    command.first,
                    0L,
                    null
                )
            } catch (e: Exception) {
                // A failure while storing is printed and thrown to the caller, so the result is not
                // taken as stored. Rows stored earlier are sent by their own or a later sync.
                e.printStackTrace()
                throw e
            }
            // Without a paymentRequestId, syncing runs in a background coroutine and push returns
            // at once. With one, push suspends until the matching rows have been sent once; a
            // failed send is retried in the background.
            if (paymentRequestId == null) {
                // Waits for no delay and selects every unsynced row, not just the one stored here.
                sync(terminalOperation)
            } else {
                // isAsync is true, so the matching rows are sent inline and skip log retries.
                async(terminalOperation, true, paymentRequestId = paymentRequestId)
            }
        }
    }

    /**
     * Returns the stored Transactions row. Both payloads are encrypted JSON, and an encryption
     * that yields no data stores an empty string.
     */
    private fun insertData(
        jsonElement: JsonElement,
        tid: String,
        orderId: String?,
        paymentRequestId: String?,
        action: String?,
        requestJsonObject: Map<String, JsonElement>,
        paymentStatus: Status?,
        provider: String
    ): Transactions {
        val epochMillis = Clock.System.now().toEpochMilliseconds()
        val epochMillisString = epochMillis.toString()
        // For action SALE at 1700000000000 ms the id is "SALE-1700000000000"; the same millis
        // string is also stored as a separate column.
        val id = "$action-$epochMillisString"
        val responsePayload = security.encrypt(xenJson.encodeToString(jsonElement)).data.orEmpty()
        val requestPayload = security.encrypt(xenJson.encodeToString(JsonObject(requestJsonObject))).data.orEmpty()
        return insertTransactions(
            id,
            epochMillisString,
            orderId,
            paymentRequestId,
            action.orEmpty(),
            requestPayload,
            responsePayload,
            tid,
            paymentStatus?.value ?: "-",
            epochMillis,
            0L,
            null,
            provider
        )
    }

    /**
     * Fire and forget: the coroutine runs on the IO dispatcher in a fresh scope, so nothing
     * cancels it.
     */
    private fun sync(terminalOperation: TerminalOperation, delayDuration: Long? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            async(terminalOperation, false, delayDuration)
        }
    }

    /**
     * Reads the rows and dispatches them. Any exception, including a payload that fails to decode,
     * is only logged, and the rows are left for a later pass.
     */
    private suspend fun async(
        terminalOperation: TerminalOperation,
        isAsync: Boolean = false,
        delayDuration: Long? = null,
        paymentRequestId: String? = null
    ) {
        delayDuration?.let {
            delay(it)
        }
        // Held while rows are read and while isAsync rows are sent inline; rows handed to
        // background sends are processed after it may already be released.
        queryMutex.lock()
        try {
            val unsyncData = getUnsyncTransactions()
            val data = if (paymentRequestId != null) {
                unsyncData.filter {
                    it.paymentRequestId == paymentRequestId
                }
            } else {
                unsyncData
            }
            // With no id, isAsync decides whether every row is sent inline or launched in the
            // background.
            if (paymentRequestId == null) {
                syncData(terminalOperation, isAsync, data)
            } else {
                syncData(terminalOperation, true, data.filter {
                    it.paymentRequestId == paymentRequestId
                })
                // The remaining unsynced transactions are synced in the background
                val otherUnsync = unsyncData.filter {
                    it.paymentRequestId != paymentRequestId
                }
                // Always launched in the background, so push returns without waiting for these
                // rows.
                syncData(terminalOperation, false, otherUnsync)
            }
        } catch (e: Exception) {
            try {
                e.printStackTrace()
                XLogger.error(e)
            } catch (e: Exception) {
                XLogger.error(e)
            }
        }
        // Placed after the catch so the lock is released whether or not selection or sending
        // failed.
        queryMutex.unlock()
    }

    private suspend fun syncData(
        terminalOperation: TerminalOperation,
        isAsync: Boolean,
        data: Collection<Transactions>
    ) {
        // Both payloads are decoded before the row is claimed; a null decrypt gives an empty
        // object rather than an error.
        data.forEach { transactions ->
            val requestJsonObject = security.decrypt(transactions.request_payload).data?.let { payload ->
                xenJson.decodeFromString<JsonObject>(payload)
            } ?: JsonObject(emptyMap())
            val responseJsonObject = security.decrypt(transactions.response_payload).data?.let { payload ->
                xenJson.decodeFromString<JsonObject>(payload)
            } ?: JsonObject(emptyMap())
            // Marked only once its payloads are read, so a row that fails to decode is not left
            // marked as being sent.
            if (!sendingIds.add(transactions.id)) return@forEach
            // An existing service row is reused; otherwise one is built now, which can still be
            // null.
            val service = getService(transactions.id)
                ?: createServiceData(terminalOperation, transactions, requestJsonObject, responseJsonObject)
            // Inline sends suspend the caller until this row's first attempt finishes, while the
            // other branch returns at once.
            if (isAsync) {
                async(
                    transactions,
                    requestJsonObject,
                    responseJsonObject,
                    service,
                    skipLog = true
                )
            } else {
                sync(
                    transactions,
                    requestJsonObject,
                    responseJsonObject,
                    service
                )
            }
        }
    }

    /**
     * Builds a service row only for rows stored by the same provider as terminalOperation. A
     * mismatch, a null payload or any exception gives null, and the row is then synced with no
     * service call.
     */
    fun createServiceData(
        terminalOperation: TerminalOperation,
        transactions: Transactions,
        request: JsonObject,
        response: JsonObject
    ): Service? {
        return try {
            if (terminalOperation.terminalProvider.name == transactions.provider) {
                val command = terminalOperation.toServicePayload(request, response, transactions)
                command.second?.let { servicePayload ->
                    insertService(
                        transactions.id,
                        security.encrypt(xenJson.encodeToString(servicePayload)).data,
                        command.first,
                        0L,
                        null
                    )
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Background wrapper; skipLog is false here, so a failing log upload is retried.
     */
    private fun sync(transactions: Transactions, requestJsonObject: JsonObject, responseJsonObject: JsonElement, service: Service?, delayDuration: Long? = null, onCompleted: (success: Boolean) -> Unit = {}) {
        CoroutineScope(Dispatchers.IO).launch {
            async(transactions, requestJsonObject, responseJsonObject, service, delayDuration, false, onCompleted = onCompleted)
        }
    }

    /**
     * Sync flags: 0 means unsent, 1 means the service was sent or had nothing to send, and 2 means
     * the log upload succeeded as well. success only controls retrying.
     */
    private suspend fun async(
        transactions: Transactions,
        requestJsonObject: JsonObject,
        responseJsonObject: JsonElement,
        service: Service?,
        delayDuration: Long? = null,
        skipLog: Boolean = false,
        onCompleted: (success: Boolean) -> Unit = {}
    ) {
        delayDuration?.let { delay(it) }
        var success = false
        var isLocked = false
        try {
            XLogger.debug { "Sync data : Begin [${transactions.paymentRequestId}]" }
            // A null flag on the row counts as 0.
            var syncFlag = transactions.sync_flag ?: 0L
            val tid = transactions.tid
            // A service is sent only while its own flag is 0. A service already flagged, a missing
            // or undecryptable payload, or an unknown type falls to the run block and counts as
            // sent.
            val serviceResponse = service?.takeIf { serviceItem ->
                serviceItem.sync_flag == 0L
            }?.let { serviceItem ->
                serviceItem.service_payload?.let { payload ->
                    security.decrypt(payload).data
                }?.let { decodeData ->
                    val payloadJson = xenJson.decodeFromString<JsonElement>(decodeData)
                    when (serviceItem.service_type) {
                        "PAYMENT" -> networkService.transactions(tid, payloadJson)
                        "CALLBACK" -> networkService.commandCallback(tid, payloadJson)
                        "VOID" -> networkService.void(tid, payloadJson)
                        else -> null
                    }
                }
            } ?: run {
                syncFlag = 1L
                null
            }
            // A response whose apiCode is not a success code leaves syncFlag at the row's old
            // value and the service unflagged, yet this attempt can still end as a success.
            if (serviceResponse == null || InternalNetworkService.successCodes.contains(serviceResponse.apiCode)) {
                syncFlag = 1L
                service?.let {
                    val localDateTime = Clock.System.now().toLocalDateTime(TimeZone.UTC)
                    replaceService(
                        it,
                        syncFlag,
                        localDateTime.format(dateTimeFormat)
                    )
                }
            }
            try {
                // Sent even when the service call failed, so the log can be uploaded again on a
                // later attempt.
                val logsResponse = syncLogsData(transactions, responseJsonObject)
                XLogger.verbose("$logsResponse")
                // Flag 2 is set only when the service was sent and the log upload also returns a
                // success code.
                if (syncFlag == 1L && InternalNetworkService.successCodes.contains(logsResponse.apiCode)) {
                    syncFlag = 2L
                }
                success = true
            } catch (_: Exception) {
                // A failed log upload is not retried when skipLog is set
                success = skipLog
            }
            // Serialises the flag write and the cleanup across all concurrent sends.
            syncMutex.lock()
            isLocked = true
            replaceTransactions(
                transactions,
                syncFlag,
                Clock.System.now().toLocalDateTime(TimeZone.UTC).format(dateTimeFormat)
            )
            // Runs after every single row update, whatever flag was written.
            deleteSyncedTransactions()
            XLogger.debug { "Sync data : End" }
        } catch (e: Exception) {
            // Only identifying fields are sent as messages; the exception itself goes to XLogger.
            Sentry.captureMessage("Provider: ${transactions.provider}")
            Sentry.captureMessage("Order ID: ${transactions.orderId}")
            Sentry.captureMessage("Payment Request ID: ${transactions.paymentRequestId}")
            XLogger.error(e)
            success = false
        }
        // An exception thrown before the lock is taken leaves the mutex to any other sync holding
        // it, so it is released only if this sync took it.
        if (isLocked) {
            syncMutex.unlock()
        }
        if (!success) {
            // Failures retry every 500 ms with no limit in the background, so a push waiting here
            // returns. Retries use the default skipLog of false, so a failed log upload keeps them
            // going.
            sync(transactions, requestJsonObject, responseJsonObject, service, delayDuration ?: 500L, onCompleted)
        } else {
            // The claim is dropped only after success; a failing row stays claimed across its
            // retries, so syncData skips it.
            sendingIds.remove(transactions.id)
        }
        // Called after each attempt, so a retried row reports false first and then later results
        // from the background retries.
        onCompleted(success)
    }

    /**
     * Uploads only the terminal id and the stored response, without the request payload.
     */
    private suspend fun syncLogsData(transactions: Transactions, response: JsonElement): TransactionResponse {
        return networkService.logs(
            LogsRequest(
                transactions.tid,
                response
            )
        )
    }
}
