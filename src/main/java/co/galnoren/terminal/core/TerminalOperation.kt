/*
 * Provides the base for provider-specific terminal operations: it turns caller requests or server
 * commands into Actions, runs them against a terminal device and reports results through a
 * callback or the result StateFlow. runAction wraps the subclass's refresh hook and doAction in
 * startJob, which builds an ActionJob and keeps queue entries per terminal id so that cancel and
 * cancelAll can reach running jobs. A per-terminal Mutex map guards access, and unlock both
 * releases it and closes the communication channel for that terminal. The connection type decides
 * whether connection state and disconnects go through the communication service or Bluetooth.
 * Stored transaction records are read from the shared AppTerminal database, decrypted and mapped
 * back to TerminalResult by the subclass.
 */
package co.galnoren.terminal.core

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ConnectionType
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.InternalTerminalDevice
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalProvider
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.Transactions
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandPayload
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.data.response.PayPayload
import co.galnoren.terminal.core.data.response.PrintReceiptPayload
import co.galnoren.terminal.core.data.response.SettlementPayload
import co.galnoren.terminal.core.data.response.VoidPayload
import co.galnoren.terminal.core.di.BluetoothService
import co.galnoren.terminal.core.service.TerminalCommunicationService
import co.galnoren.terminal.core.service.UnsupportedCommunicationService
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryLevel
import io.sentry.kotlin.multiplatform.protocol.Breadcrumb
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format.FormatStringsInDatetimeFormats
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.toInstant
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The quotes make T a literal, so without them the pattern is 19 characters long (10 for the date,
 * 1 for T, 8 for the time); toMillis uses that length as its split point.
 */
internal const val formatPattern = "yyyy-MM-dd'T'HH:mm:ss"

@OptIn(FormatStringsInDatetimeFormats::class)
internal val dateTimeFormat = LocalDateTime.Format {
    byUnicodePattern(formatPattern)
}

/**
 * cancelable is handed to every ActionJob built by startJob; subclasses supply the transports and
 * the mapping between commands, actions and JSON.
 */
abstract class TerminalOperation internal constructor(
    val terminalProvider: TerminalProvider,
    private val cancelable: Boolean
) : BaseTerminalOperation() {
    /**
     * Fallback device for calls that pass none; startJob and doAction throw "Device not set" when
     * both are null.
     */
    protected var device: TerminalDevice? = null
    /**
     * Default used by runAction only when its own isSimulation argument is null.
     */
    var isSimulation: Boolean = false
    protected abstract val bluetooth: BluetoothService?
    protected abstract val communicationService: TerminalCommunicationService?

    internal val bluetoothService get() = bluetooth
    internal val websocketService get() = communicationService

    var sdkConnectionType: ConnectionType = ConnectionType.WIFI
        internal set
    /**
     * Reads sdkConnectionType, but writes go through setConnectionType so the old transport is
     * disconnected first; Java callers see the setter as switchConnectionType.
     */
    var connectionType: ConnectionType
        get() = sdkConnectionType
        @JvmName("switchConnectionType") set(value) = setConnectionType(value)
    open val needVerify: Boolean = true

    /**
     * Evaluated on each access, so a collector keeps the flow chosen when it started; a missing
     * service or any other connection type yields a single UNSUPPORTED value.
     */
    val connectionState: Flow<ConnectionState> get() = when(sdkConnectionType) {
        ConnectionType.WIFI -> communicationService?.stateFlow
        ConnectionType.BLUETOOTH -> bluetooth?.state
        else -> null
    } ?: flowOf(ConnectionState.UNSUPPORTED)

    /**
     * With no Bluetooth service this is an empty flow that completes without emitting.
     */
    val bluetoothState: Flow<ConnectionState> get() =
        bluetooth?.state ?: flowOf()

    /**
     * Also true when communicationService is null, since null is not an
     * UnsupportedCommunicationService.
     */
    val isSupported get() = communicationService !is UnsupportedCommunicationService

    private val terminal: AppTerminal = TerminalApp.terminal

    private val systemTimeZone = TimeZone.currentSystemDefault()

    /**
     * Starts as Idle; protected so subclasses can push raw JSON results, which observeResult maps
     * through transformJsonToResult.
     */
    protected val resultFlow: MutableStateFlow<Result<JsonElement>> =
        MutableStateFlow(Result.Idle())

    val result: StateFlow<Result<JsonElement>> = resultFlow.asStateFlow()

    /**
     * One Mutex per terminal id, created on first lock.
     */
    internal val mutexes: MutableMap<String, Mutex> = mutableMapOf()

    /**
     * Per terminal id, maps an action key to its ActionJob; cancel and cancelAll look jobs up
     * here.
     */
    internal var queuesMap: MutableMap<String, MutableMap<Any, ActionJob>> = mutableMapOf()

    internal suspend fun lock(
        device: TerminalDevice,
        action: Action
    ) {
        val terminalID = device.id
        // Suspends until the terminal's mutex is free, with the action as owner, so a second
        // action on the same terminal waits; locking again with an owner that already holds it
        // throws IllegalStateException.
        if (!mutexes.containsKey(terminalID)) mutexes[terminalID] = Mutex()
        mutexes[terminalID]?.lock(action)
    }

    internal fun unlock(device: TerminalDevice, owner: Action? = null): Boolean =
        unlock(device.id, owner)

    /**
     * Returns false only when the terminal never had a mutex; otherwise it closes that terminal's
     * channel and returns true even when nothing was locked.
     */
    internal fun unlock(terminalID: String, owner: Action? = null): Boolean {
        val mutex = mutexes[terminalID] ?: return false
        communicationService?.close(terminalID)
        when {
            // Mutex can only be unlocked by the same lock owner
            owner != null && mutex.holdsLock(owner) -> mutex.unlock(owner)
            // Reached when no owner is given or the given owner isn't the holder; unlock(null)
            // releases the mutex whoever locked it, which is how release, cancelAll and job
            // timeouts force it open.
            mutex.isLocked -> mutex.unlock(owner)
        }
        return true
    }

    /**
     * Creates the terminal's map on first use, then drops any entry under key; it does not store a
     * job itself.
     */
    internal fun addQueue(device: TerminalDevice, key: Any) {
        val terminalID = device.id
        if (!queuesMap.containsKey(terminalID)) queuesMap[terminalID] = mutableMapOf()
        queuesMap[terminalID]?.remove(key)
    }

    /**
     * Does nothing when the terminal has no map yet.
     */
    internal fun removeQueue(device: TerminalDevice, key: Any) {
        val terminalID = device.id
        queuesMap[terminalID]?.remove(key)
    }

    /**
     * Unknown terminals count as unlocked.
     */
    fun isLocked(device: TerminalDevice) = mutexes[device.id]?.isLocked ?: false

    /**
     * Returns null when neither an argument nor a default device exists; otherwise it returns the
     * result of the forced unlock.
     */
    fun release(device: TerminalDevice? = null): Boolean? {
        val registeredDevice = device ?: this.device
        return registeredDevice?.let { release(it.id) }
    }

    fun release(terminalID: String): Boolean =
        unlock(terminalID)

    /**
     * Order matters: disconnect runs while sdkConnectionType still holds the old type, so the old
     * transport is closed; Bluetooth connect starts only when switching to Bluetooth, and the type
     * is stored last.
     */
    open fun setConnectionType(connectionType: ConnectionType) {
        disconnect()
        connectionType.takeIf { it == ConnectionType.BLUETOOTH }?.let {
            bluetooth?.connect()
        }
        sdkConnectionType = connectionType
    }

    /**
     * Always returns the same device instance; an unreachable device or a failed ping gets
     * priority Int.MAX_VALUE, while cancellation is logged as success and leaves priority
     * untouched.
     */
    suspend fun testDeviceConnection(
        device: TerminalDevice
    ): TerminalDevice = try {
        val isReachable = ping(device)
        if (!isReachable) {
            device.updatePriority(Int.MAX_VALUE)
        }
        device
    } catch (e: CancellationException) {
        XLogger.debug("Device ${device.id}: Connection Success")
        device
    } catch (e: Exception) {
        XLogger.debug("Device ${device.id}: Connection Failed")
        device.updatePriority(Int.MAX_VALUE)
        device
    }

    private fun startJob(
        key: Action,
        device: TerminalDevice? = null,
        onCancel: suspend () -> Unit = {},
        onRefresh: (suspend () -> Boolean?) = { null },
        block: suspend ActionJob.() -> Unit
    ): ActionJob {
        // Resolves the device before the job exists, so a missing device throws to the caller
        // instead of running the job.
        val registeredDevice = device ?: this.device ?: throw Exception("Device not set")
        // On timeout the queue entry is dropped and the terminal force-unlocked with a null owner;
        // if block throws, removeQueue after it is skipped.
        return ActionJob(
            cancelable = cancelable,
            onCancel = onCancel,
            onTimeout = {
                removeQueue(registeredDevice, key)
                unlock(registeredDevice)
            },
            onRefresh = onRefresh,
        ) {
            addQueue(registeredDevice, key)
            block.invoke(this)
            removeQueue(registeredDevice, key)
        }
    }

    /**
     * Convenience overload with a no-op onCancel; open so providers can intercept every action.
     */
    protected open fun <T : Action> runAction(
        action: T,
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob = runAction(action, device, isSimulation, {}, callback)

    protected fun <T : Action> runAction(
        action: T,
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        onCancel: suspend () -> Unit = {},
        callback: (TerminalResult?, ErrorData?) -> Unit
    ): ActionJob {
        // The refresh hook maps the subclass's onRefresh result: true for DATA_NOT_FOUND, which is
        // not passed to callback; false after any other result is delivered to callback; null when
        // onRefresh returns null.
        return startJob(
            key = action,
            device = device,
            onCancel = onCancel,
            onRefresh = {
                val result: Result<TerminalResult>? = onRefresh(action, device, isSimulation = isSimulation)
                when {
                    result?.error?.code == ErrorCode.DATA_NOT_FOUND -> true
                    result != null -> {
                        onCallback(action, result, callback)
                        false
                    }
                    else -> null
                }
            }
        ) {
            val registeredDevice = device ?: this@TerminalOperation.device
            // Device is resolved again inside the job; when it is missing, callback gets an
            // INVALID_REQUEST error and doAction is skipped.
            if (registeredDevice == null) callback(null, ErrorCode.INVALID_REQUEST.toError("Device not set"))
            else {
                // The argument's simulation flag wins over the operation default; the order id
                // comes from the action and no payment request id is sent.
                val result: Result<TerminalResult> = doAction(
                    actionJob = this,
                    payload = action,
                    device = registeredDevice,
                    orderId = action.transactionOrderID,
                    paymentRequestId = null,
                    isSimulation = isSimulation ?: this@TerminalOperation.isSimulation
                )
                onCallback(action, result, callback)
            }
        }
    }

    /**
     * Records a breadcrumb with the action and result status (the text "null" when there is no
     * data), then invokes callback from inside the configureScope block with data and error,
     * either of which may be null.
     */
    private fun onCallback(
        action: Action,
        result: Result<TerminalResult>,
        callback: (TerminalResult?, ErrorData?) -> Unit
    ) {
        Sentry.configureScope { scope ->
            scope.addBreadcrumb(
                Breadcrumb(
                    message = "Action completed",
                    category = "transaction",
                    level = SentryLevel.INFO,
                    data = mutableMapOf(
                        Pair("action", action.terminalAction.toString()),
                        Pair("status", result.data?.status.toString())
                    )
                )
            )
            callback(result.data, result.error)
        }
    }

    /**
     * Cancels every queued job for the terminal, ignoring a failure of any single cancel, clears
     * the queue, then force-unlocks, which also closes the channel.
     */
    open fun cancelAll(device: TerminalDevice) {
        queuesMap[device.id]?.values?.forEach {
            try {
                it.cancel()
            } catch (e: Exception) {
            }
        }
        queuesMap[device.id]?.clear()
        unlock(device)
    }

    /**
     * Unlocks with the action as owner only when a queue entry for that key was actually removed;
     * with no entry, the mutex is left as it is.
     */
    open fun cancel(device: TerminalDevice, key: Action) {
        try {
            queuesMap[device.id]?.get(key)?.cancel()
        } catch (e: Exception) {
        }
        queuesMap[device.id]?.remove(key)?.let { unlock(device, key) }
    }

    /**
     * Each call creates a new IO scope, so the caller must cancel the returned Job to stop
     * observing.
     */
    fun observeTerminalConnection(onResult: (ConnectionState) -> Unit) =
        observeTerminalConnection(CoroutineScope(Dispatchers.IO), onResult)

    fun observeTerminalConnection(scope: CoroutineScope, onResult: (ConnectionState) -> Unit) = scope.launch {
        connectionState.collectLatest {
            onResult(it)
        }
    }

    /**
     * Returns null on any failure (logged); each bound goes through toMillis, and a null bound
     * stays null.
     */
    fun transactionRecords(
        actions: List<TerminalAction>,
        statuses: List<Status> = listOf(Status.SUCCESS),
        from: String? = null,
        to: String? = null
    ): List<TerminalResult>? = try {
        val fromTimestamp = from?.toMillis()
        val toTimestamp = to?.toMillis()
        XLogger.debug("[fromTimestamp] $fromTimestamp")
        XLogger.debug("[toTimestamp] $toTimestamp")
        val terminalActions = actions.map { it.toString() }
        transactionRecords(terminalActions, statuses, fromTimestamp, toTimestamp)
    } catch (e: Exception) {
        XLogger.error(e)
        null
    }

    // The date part has the length of the pattern without quotes; the rest is the time zone
    fun String.toMillis(): Long = try {
        // The first 19 characters are parsed as local date-time and the rest goes to TimeZone.of;
        // for a suffix such as "+07:00" the instant is taken at that fixed offset.
        val (dateTimeWithoutTimeZone, timezone) = formatPattern.replace("'", "").length.let { length ->
            this.substring(0, length) to this.substring(length)
        }
        dateTimeFormat.parse(dateTimeWithoutTimeZone)
            .toInstant(TimeZone.of(timezone))
            .toEpochMilliseconds()
    } catch (e: Exception) {
        // Any failure, such as input shorter than 19 characters or an unparseable zone, gives the
        // current time instead of an error.
        Clock.System.now().toEpochMilliseconds()
    }

    fun useWifi() = setConnectionType(ConnectionType.WIFI)

    /**
     * Defaults to no timeout type; subclasses override per action.
     */
    open fun getTimeoutType(action: Action): TimeoutType? = null

    /**
     * False unless the connection type is Bluetooth; otherwise it takes the first isConnected
     * value, and a missing service or an empty flow gives false.
     */
    suspend fun isBluetoothConnected() =
        if (sdkConnectionType == ConnectionType.BLUETOOTH) bluetooth?.isConnected?.firstOrNull() ?: false
        else false

    fun observeResult(onResult: (Result<TerminalResult?>) -> Unit) =
        observeResult(CoroutineScope(Dispatchers.IO), onResult)

    fun observeResult(
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
        onResult: (Result<TerminalResult?>) -> Unit
    ) = scope.launch {
        // Each emitted result has its non-null JSON data converted by transformJsonToResult before
        // onResult sees it.
        result.collectLatest { result ->
            onResult(result.map { it?.let { transformJsonToResult(it) } })
        }
    }

    /**
     * On WiFi it closes only the given or default device's channel, and nothing when both are
     * null; on Bluetooth it closes the whole Bluetooth service whatever the device.
     */
    fun disconnect(device: TerminalDevice? = null) {
        when (sdkConnectionType) {
            ConnectionType.WIFI -> {
                val registeredDevice = device ?: this.device
                registeredDevice?.let { communicationService?.close(it) }
            }
            ConnectionType.BLUETOOTH -> bluetooth?.close()
            else -> XLogger.info("Unsupported connection type")
        }
    }

    abstract fun toServicePayload(
        request: JsonElement,
        json: JsonObject,
        transactions: Transactions
    ): Pair<String?, JsonElement?>

    protected abstract fun onVoid(command: Command, data: VoidPayload): Action?

    protected abstract fun onPay(command: Command, data: PayPayload): Action?

    protected abstract fun onSettlement(command: Command, data: SettlementPayload): Action?

    protected abstract fun onPrintReceipt(command: Command, data: PrintReceiptPayload): Action?

    fun transactionRecords(
        actions: List<String>,
        statuses: List<Status>,
        fromTimestamp: Long?,
        toTimestamp: Long?
    ): List<TerminalResult>? {
        XLogger.debug("[transactionRecords] run")
        // Null bounds are passed through unfiltered, statuses go in as their stored values, and
        // the query result itself may be null.
        return terminal.database.select(
            from = fromTimestamp,
            end = toTimestamp,
            statuses = statuses.map { it.value },
            actions = actions,
        ).also {
            XLogger.debug("[transactionRecords] $it")
        }?.mapNotNull {
            try {
                val responsePayload = terminal.database.security.decrypt(it.response_payload).data.orEmpty()
                // Uses the default device when set, otherwise an InternalTerminalDevice built from
                // the row's tid; the nullable serializer lets a JSON null through as a null
                // element.
                toTerminalResult(device ?: InternalTerminalDevice(it.tid, ""), xenJson.decodeFromString(JsonElement.serializer().nullable, responsePayload))
            } catch (e: Exception) {
                null
            }
        }
    }


    /**
     * Dispatches on the payload subtype; null data or any other subtype gives null.
     */
    fun toActionPayload(
        command: Command,
        data: CommandPayload?
    ): Action? = when (data) {
        is PayPayload -> onPay(command, data)
        is VoidPayload -> onVoid(command, data)
        is PrintReceiptPayload -> onPrintReceipt(command, data)
        is SettlementPayload -> onSettlement(command, data)
        else -> null
    }



    /**
     * Returns null unless a provider overrides it.
     */
    open suspend fun cancelSession(
        payload: Action,
        device: TerminalDevice?,
        isSimulation: Boolean?
    ): Result<TerminalResult>? = null

    /**
     * Delegates to the shared AppTerminal, passing this operation so it can call back into the
     * subclass mappings.
     */
    override suspend fun doAction(
        actionJob: ActionJob,
        payload: Action,
        device: TerminalDevice?,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        isSynchronize: Boolean
    ): Result<TerminalResult> = terminal.doAction(
        actionJob,
        this,
        payload,
        device ?: this.device ?: throw Exception("Device not set"),
        orderId,
        paymentRequestId,
        isSimulation,
        isSynchronize
    )

    /**
     * Runs a command-derived action outside startJob with a fresh ActionJob, so no queue entry is
     * made; order id and uniqueID come from the command, and a null action returns null without
     * calling doAction.
     */
    suspend fun execute(
        action: Action?,
        command: Command,
        device: TerminalDevice,
        isSimulation: Boolean
    ): Result<TerminalResult>? = action?.let {
        doAction(
            ActionJob(),
            it,
            device,
            command.orderId,
            command.uniqueID,
            isSimulation
        )
    }

    /**
     * Called by runAction's refresh hook; a null return means there is nothing to report.
     */
    abstract suspend fun onRefresh(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String? = null,
        isSimulation: Boolean? = null
    ): Result<TerminalResult>?

    open suspend fun checkStatus(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?
    ): Result<TerminalResult>? = null

    abstract fun toResult(
        terminalDevice: TerminalDevice,
        json: JsonElement?
    ): Result<TerminalResult>?

    abstract fun toTerminalResult(
        terminalDevice: TerminalDevice,
        json: JsonElement?
    ): TerminalResult?

    abstract fun toActions(commandType: CommandType?): List<TerminalAction>

    /**
     * Builds the request body for an action as named JSON fields.
     */
    abstract fun prepareRequestPayload(payload: Action): Map<String, JsonElement>

    abstract fun transformJsonToResult(json: JsonElement): TerminalResult

    /**
     * Extracts the terminal id from a provider response, or null if absent.
     */
    abstract fun terminalID(data: JsonElement?): String?

    abstract suspend fun ping(
        device: TerminalDevice?
    ): Boolean

    abstract fun createOrderID(): String

    abstract fun toPaymentMethod(value: String): GenericPaymentMethod?

}
