/*
 * Runs a polling service that fetches commands for the registered terminal devices and executes
 * each one through a registered TerminalOperation provider. registerDevices stores the devices and
 * builds the merged error stream, and can start the service. startInternal launches the service
 * job, whose loop in suspendStart polls every second and broadcasts command lists on commandFlow.
 * One collector per terminal ID picks its commands from that flow and runs them through
 * Command.execute, which tries the matching devices in priority order. The loop, the collectors,
 * stop and restart share job, jobs, isRuns, devices and errorFlow, and devices must be registered
 * before start does anything.
 */
package co.galnoren.terminal.gateway

import co.galnoren.terminal.core.BaseTerminalOperation
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.TimeoutType
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.BaseTerminalDevice
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.PayPayload
import co.galnoren.terminal.core.exception.ForceCancelException
import co.galnoren.terminal.core.inteface.TerminalAppLauncherWrapper
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.gateway.data.TerminalDevice
import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryLevel
import io.sentry.kotlin.multiplatform.protocol.Breadcrumb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import java.util.Collections
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

open class BaseTerminalGateway : BaseTerminalOperation() {

    init {
        // Assigning the global TerminalApp.onInitialize callback means the last gateway
        // constructed is the one whose devices get pinged. The ping runs in a fresh IO scope that
        // is not a child of serviceJob, so stop does not cancel it.
        TerminalApp.onInitialize = {
            CoroutineScope(Dispatchers.IO).launch {
                testDevicesConnection()
            }
        }
    }

    /**
     * Operation timeouts in minutes per type, used as the withTimeout limit in execute. Defaults
     * are CARD 5 and QR 10, and execute uses 10 for any type missing from the map.
     */
    private var operationTimeouts: MutableMap<TimeoutType, Int> = mutableMapOf(
        TimeoutType.CARD to 5,
        TimeoutType.QR to 10
    )
    /**
     * Set through setNumberOfAttemptPerOperation, which rejects values below 1 and leaves the old
     * value in place.
     */
    internal var operationAttempt: Int = 1

    /**
     * Pause in milliseconds between two polling passes.
     */
    private val interval = 1_000L
    /**
     * The service job launched by startInternal, or null while the service is not running.
     * startInternal checks isActive so a second loop is not started, and the collectors'
     * completion handlers read it to decide whether to relaunch themselves.
     */
    internal var job: Job? = null
    // Synchronized: the poll loop, the collectors' completion handlers and stop/restart callers
    // use it from different threads. A null value marks an ID stopped by stop(terminalID).
    private var jobs: MutableMap<String, Job?> = Collections.synchronizedMap(mutableMapOf())
    /**
     * Per terminal ID, true while that ID's collector is executing a command. The duplicate filter
     * in the collector reads it, and stop and restart reset it.
     */
    val isRuns: MutableMap<String, Boolean> = Collections.synchronizedMap(mutableMapOf())
    /**
     * Reset to 0 whenever a launched service body begins, and incremented by the completion
     * handler. The job is relaunched only when the value before the increment is below 2.
     */
    private var cancelCount: Int = 0
    /**
     * Gateway-level errors, where null clears the last one. replay = 1 lets a new collector see
     * the latest value, and DROP_OLDEST lets tryEmit succeed without suspending.
     */
    internal var errorFlow: MutableSharedFlow<ErrorData?> = MutableSharedFlow(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Replaced as a whole by registerDevices. The polling loop and execute read it again on each
     * use.
     */
    private var devices: List<TerminalDevice> = emptyList()
    internal var serviceStateFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * replay = 0 means a collector subscribing later misses earlier lists until the next poll.
     * With one extra slot and DROP_OLDEST, tryEmit always succeeds and only the newest unconsumed
     * list is kept.
     */
    private val commandFlow: MutableSharedFlow<List<Command>> = MutableSharedFlow(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * registerDevices starts the service only when both this flag and its restart argument are
     * true.
     */
    private var autoStart: Boolean = true

    /**
     * Applies the same value to every TimeoutType; for example, 3 gives CARD 3 and QR 3. A value
     * below 1 is reported on errorFlow and leaves the map unchanged.
     */
    fun setOperationTimeout(minutes: Int) {
        if (minutes < 1) {
            errorFlow.tryEmit(ErrorData(
                ErrorCode.UNKNOWN_ERROR,
                "Operation timeout value should be more than or equal to 1"
            ))
            return
        }
        TimeoutType.entries.forEach {
            operationTimeouts[it] = minutes
        }
    }

    /**
     * Changes only the given type. A value below 1 is rejected the same way as in the other
     * overload.
     */
    fun setOperationTimeout(type: TimeoutType, minutes: Int) {
        XLogger.debug("[setOperationTimeout] $type $minutes")
        if (minutes < 1) {
            errorFlow.tryEmit(ErrorData(
                ErrorCode.UNKNOWN_ERROR,
                "Operation timeout value should be more than or equal to 1"
            ))
            return
        }
        operationTimeouts[type] = minutes
    }

    fun setNumberOfAttemptPerOperation(attempt: Int) {
        if (attempt < 1) {
            errorFlow.tryEmit(
                ErrorData(
                    ErrorCode.UNKNOWN_ERROR,
                    "Operation attempt value should be more than or equal to 1"
                )
            )
            return
        }

        operationAttempt = attempt
    }

    /**
     * Only affects later registerDevices calls; a running service is left alone.
     */
    fun setAutoStartService(autoStart: Boolean) {
        this.autoStart = autoStart
    }

    /**
     * Holds the merged error stream built by registerDevices. It is null until the first
     * registration.
     */
    internal val combineErrorFlow: MutableStateFlow<Flow<Pair<TerminalDevice?, ErrorData?>>?> =
        MutableStateFlow(null)

    /**
     * flatMapLatest switches to the newest merged stream whenever devices are registered again, so
     * errors from the old device list stop arriving. Nothing is emitted before the first
     * registration.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val errorsState: Flow<Pair<TerminalDevice?, ErrorData?>> =
        combineErrorFlow.flatMapLatest { it ?: emptyFlow() }

    /**
     * Parent of the default scope used by start. Because it is a SupervisorJob, the failure of one
     * service job does not cancel the others.
     */
    private val serviceJob = SupervisorJob()

    /**
     * Keyed by provider name. Since it is insertion-ordered, the first added provider is pinged
     * first and is the fallback in execute, and a provider with the same name replaces the earlier
     * one.
     */
    private val terminalOperations: MutableMap<String, TerminalOperation> = mutableMapOf()

    protected override suspend fun doAction(
        actionJob: ActionJob,
        payload: Action,
        device: BaseTerminalDevice,
        orderId: String,
        paymentRequestId: String,
        isSimulation: Boolean,
        isSynchronize: Boolean
    ): Result<TerminalResult> {
        // The gateway does not run actions itself; Command.execute hands them to the registered
        // providers.
        return ErrorCode.UNSUPPORTED.toResult()
    }

    fun registerDevices(devices: List<TerminalDevice>, restart: Boolean = true) {
        registerDevices(null, devices, restart)
    }

    fun registerDevices(
        scope: CoroutineScope? = null,
        devices: List<TerminalDevice>,
        restart: Boolean = true
    ) {
        // Records the registered terminal IDs as a Sentry breadcrumb.
        Sentry.configureScope { scope ->
            scope.addBreadcrumb(
                Breadcrumb(
                    level = SentryLevel.INFO,
                    message = "Register device",
                    data = mutableMapOf<String, Any?>().apply {
                        this["Terminal ID"] = devices.map { it.id }.toString()
                    }
                )
            )
        }
        // Replacing the list does not stop collectors that are already running. New IDs are picked
        // up by the polling loop on its next pass.
        this.devices = devices
        // one merged stream of every device's errors plus the gateway's own errors
        combineErrorFlow.value =
            merge(*devices.map { device -> device.error.map { Pair(device, it) } }.plus(
                errorFlow.map { Pair(null, it) }
            ).toTypedArray())
        // The trailing lambda fills the completer parameter. If the service is already active,
        // startInternal returns and nothing changes.
        if (autoStart && restart) start(scope) {}
    }

    /**
     * Pings each device with the providers in map order and stops at the first that answers. An
     * unreachable device gets UNREACHABLE and priority Int.MAX_VALUE, so execute tries it last. A
     * reachable one gets priority 0 and stays CONNECTING. With no providers, every device ends up
     * unreachable.
     */
    suspend fun testDevicesConnection(): List<TerminalDevice> {
        devices.map { d ->
            d.updateState(ConnectionState.CONNECTING)
            var isReachable = false
            for (operation in terminalOperations.values) {
                isReachable = operation.ping(d)
                XLogger.debug("[Ping] ${operation.terminalProvider.name}")
                if (isReachable) {
                    break
                }
            }
            XLogger.debug("[Ping] isReachable: $isReachable")

            if (!isReachable) {
                d.updateState(ConnectionState.UNREACHABLE)
                d.updatePriority(Int.MAX_VALUE)
            } else {
                d.updatePriority(0)
            }
        }
        return devices
    }

    /**
     * Only the device's own errors; the gateway-level errors from errorFlow are not included.
     */
    fun errorState(terminalDevice: TerminalDevice): StateFlow<ErrorData?> {
        return terminalDevice.error
    }

    /**
     * The new IO scope is not tied to the service, so the caller must cancel the returned Job to
     * stop observing.
     */
    fun observeError(onResult: (TerminalDevice?, ErrorData?) -> Unit): Job = observeError(
        CoroutineScope(Dispatchers.IO),
        onResult
    )

    fun observeError(
        scope: CoroutineScope,
        onResult: (TerminalDevice?, ErrorData?) -> Unit
    ): Job {
        return scope.launch {
            errorsState.collectLatest {
                onResult(it.first, it.second)
            }
        }
    }

    fun isServiceActive(): StateFlow<Boolean> = serviceStateFlow.asStateFlow()

    fun observeService(onResult: (Boolean) -> Unit): Job = observeService(
        CoroutineScope(Dispatchers.IO),
        onResult
    )

    fun observeService(
        scope: CoroutineScope,
        onResult: (Boolean) -> Unit
    ): Job {
        return scope.launch {
            serviceStateFlow.collectLatest {
                onResult(it)
            }
        }
    }

    fun connectionState(device: TerminalDevice): Flow<ConnectionState> = device.state

    fun observeConnection(
        device: TerminalDevice,
        onResult: (ConnectionState) -> Unit
    ): Job = observeConnection(
        CoroutineScope(Dispatchers.IO),
        device,
        onResult
    )

    fun observeConnection(
        scope: CoroutineScope,
        device: TerminalDevice,
        onResult: (ConnectionState) -> Unit
    ): Job {
        return scope.launch {
            connectionState(device).collectLatest {
                onResult(it)
            }
        }
    }

    /**
     * Without a passed scope, the lambda builds a new child scope of serviceJob on every relaunch.
     * A scope passed in is reused for each relaunch.
     */
    open fun start(
        scope: CoroutineScope? = null,
        onComplete: () -> Unit = {},
        completer: (ErrorData?) -> Unit = {},
    ) {
        startInternal(
            scope = {
                scope ?: CoroutineScope(serviceJob + Dispatchers.IO)
            },
            onComplete,
            completer
        )
    }

    /**
     * Returns silently, without calling completer, when the service is already active or no
     * devices are registered. Otherwise completer(null) runs right after launch, before any poll
     * has finished.
     */
    internal fun startInternal(
        scope: () -> CoroutineScope,
        onComplete: () -> Unit,
        completer: (ErrorData?) -> Unit,
    ) {
        if (job?.isActive == true) return
        if (devices.isEmpty()) return
        // The launched body returns once suspendStart has launched its loop. The job stays active
        // until that child loop and the collectors complete, which happens only through
        // cancellation or failure.
        job = scope().launch {
            cancelCount = 0
            serviceStateFlow.value = true
            suspendStart(this, completer)
        }
        // Runs on any completion, cancellation included. For example, a plain cancel from restart
        // with cancelCount 0 passes 0 < 2, so cancelCount becomes 1 and the job is launched again;
        // job still refers to the finished job, so the isActive check lets it through.
        job?.invokeOnCompletion {
            XLogger.debug("[Cancel] $it")
            // restart up to twice unless stopped on purpose
            if (it !is ForceCancelException && cancelCount++ < 2) {
                startInternal(scope, onComplete, completer)
            } else {
                serviceStateFlow.value = false
                job = null
                // Reached only when the job is not relaunched, for example after stop cancels it
                // with ForceCancelException.
                onComplete()
            }
        }
        completer(null)
    }

    /**
     * Each pass makes sure every distinct terminal ID not stopped by stop(terminalID) has a live
     * collector, then fetches commands for all IDs and broadcasts them on commandFlow. A failed
     * fetch puts the error on every device and on errorFlow, and a good fetch clears errorFlow.
     */
    internal fun suspendStart(
        scope: CoroutineScope,
        completer: (ErrorData?) -> Unit = {}
    ) {
        scope.launch {
            while (true) {
                serviceStateFlow.value = true
                // Example: two devices sharing ID "A" give a single collector for "A". The
                // collectors are children of the service job, so cancelling that job ends them
                // too.
                getDevices().map { d -> d.id }.distinct().forEach { tid ->
                    if (!jobs.containsKey(tid) || jobs[tid]?.isActive == false) {
                        // onRecreate swaps in the replacement job when a collector relaunches
                        // itself, so the check above keeps seeing a live job. An ID stopped by
                        // stop(terminalID) is not started again.
                        jobs[tid] = scope.start(
                            tidList = listOf(tid),
                            completer = {},
                            onRecreate = {
                                jobs[tid] = it
                            }
                        )
                    }
                }

                // Recomputed after the collectors are set up, so both steps see devices registered
                // by then.
                val tidList = getDevices().map { d -> d.id }.distinct()

                if (tidList.isNotEmpty()) {
                    XLogger.debug("TID Query: $tidList")

                    try {
                        // commands comes from the base class. Its outcome reaches completer on
                        // every pass, so completer is called about once per interval. An answer
                        // with neither error nor data emits nothing.
                        val commands = commands(tidList)
                        if (commands.error != null) {
                            completer(commands.error)
                            XLogger.debug("Error: ${commands.error}")
                            getDevices().forEach { it.updateError(commands.error) }
                            errorFlow.tryEmit(commands.error)
                        } else {
                            errorFlow.tryEmit(null)
                            completer(null)
                            commands.data?.also {
                                // If no collector has subscribed yet, this list is dropped,
                                // because commandFlow keeps no replay.
                                commandFlow.tryEmit(it)
                            }
                        }
                    } catch (error: CancellationException) {
                        // Rethrown so that cancellation from stop or restart ends the loop instead
                        // of being reported as an error.
                        throw error
                    } catch (error: Exception) {
                        // A failed fetch, e.g. no network, is reported like an error answer and
                        // polled again after the interval.
                        val errorData = ErrorCode.UNKNOWN_ERROR.toError(error.message)
                        completer(errorData)
                        getDevices().forEach { it.updateError(errorData) }
                        errorFlow.tryEmit(errorData)
                    }
                }

                // Also a cancellation point, so a cancelled loop ends here between passes.
                delay(interval)
            }
        }
    }

    /**
     * Simple class name of the command's data, or null when the command or its data is null. The
     * duplicate filter compares these names.
     */
    fun getClassName(command: Command?): String? {
        return command?.data?.let {
            it::class
        }?.simpleName
    }

    /**
     * Launches the collector for the given IDs in the receiver scope and clears errorFlow first.
     * onRecreate receives the replacement job each time the collector relaunches itself.
     */
    private fun CoroutineScope.start(
        tidList: List<String>,
        completer: (ErrorData?) -> Unit,
        onRecreate: (Job) -> Unit
    ): Job {
        errorFlow.tryEmit(null)
        XLogger.debug("==| Service started: $tidList")
        return launch {
            // Keeps only the commands addressed to this collector's IDs, so every collector sees
            // the same broadcast and drops the rest.
            commandFlow.map {
                it.filter { command -> command.terminalId in tidList }
            }.distinctUntilChanged { old, new ->
                val oldCommand = old.firstOrNull()
                val newCommand = new.firstOrNull()
                // A list counts as a duplicate, and is dropped, only while one of its IDs is
                // running or a device with that ID is CONNECTING or CONNECTED. Then the first
                // commands must share data class, type and attempts, plus either commandId or
                // paymentRequestId. distinctUntilChanged compares with the last list it let
                // through, so a list repeated by each poll during a run is ignored.
                tidList.any {
                    isRuns[it] == true || devices.any { d -> d.id == it && (d.state.value == ConnectionState.CONNECTING || d.state.value == ConnectionState.CONNECTED) }
                }.run {
                    // With nothing running or connected, every new list passes, even one equal to
                    // the last.
                    if (!this) {
                        false
                    } else {
                        getClassName(oldCommand) == getClassName(newCommand) &&
                                oldCommand?.type == newCommand?.type &&
                                oldCommand?.data?.attempts == newCommand?.data?.attempts &&
                                (oldCommand?.commandId == newCommand?.commandId || oldCommand?.paymentRequestId == newCommand?.paymentRequestId)
                    }
                }
            }.filter { it.isNotEmpty() }.collectLatest { commands ->
                tidList.forEach { isRuns[it] = true }
                // Only the first command of a list is executed per emission. The flags are
                // cleared even when the execute is cancelled.
                try {
                    // collectLatest cancels this execute when a new list passes the filter, so a
                    // newer command for the same ID replaces a running one.
                    commands.first().execute(completer = completer)
                } finally {
                    tidList.forEach { isRuns[it] = false }
                }
            }
        }.also {
            it.invokeOnCompletion {
                XLogger.debug("Cancel: $tidList $it ${job?.isCancelled}")
                // The collector relaunches itself only if it was not force-cancelled and the main
                // service job still exists and is not cancelled. Either branch updates the state
                // of the devices in tidList only.
                if (it !is ForceCancelException && job != null && job?.isCancelled == false) {
                    // The new collector subscribes afresh and, with no replay, waits for the next
                    // poll. onRecreate keeps jobs pointing at a live job.
                    onRecreate(this@start.start(tidList, completer, onRecreate))
                    devices.filter { d -> d.id in tidList }.forEach { it.updateState(ConnectionState.UNKNOWN) }
                } else {
                    devices.filter { d -> d.id in tidList }.forEach { it.updateState(ConnectionState.DISCONNECTED) }
                }
            }
        }
    }

    fun getDevices(): List<TerminalDevice> = devices

    internal fun getTerminalOperations(): MutableMap<String, TerminalOperation> {
        return terminalOperations
    }

    /**
     * Adding a provider with an existing name replaces the old one, and insertion order decides
     * ping order and the fallback provider in execute.
     */
    fun addProvider(provider: TerminalOperation) {
        terminalOperations[provider.terminalProvider.name] = provider
    }

    fun getProvider(provider: String): TerminalOperation? {
        return terminalOperations[provider]
    }

    /**
     * Candidate devices are those with this command's terminalId, in ascending priority with null
     * counted as 0, so reachable devices (0) come before failed ones (Int.MAX_VALUE). Each device
     * is tried in turn. The first result whose error is not FAILED_TO_CONNECT is returned, and
     * FAILED_TO_CONNECT is returned when every device fails.
     */
    suspend fun Command.execute(
        isSimulation: Boolean = false,
        completer: (ErrorData?) -> Unit,
    ): Result<TerminalResult>? {
        // Clears any error reported to the caller before the run starts.
        completer(null)
        val devices = devices.filter { it.id == terminalId }
            .sortedBy { d -> (d.priority ?: 0) }
        // Every candidate starts with its error cleared and its state DISCONNECTED. The provider's
        // execute may then update the state.
        devices.forEach { it.updateError(null); it.updateState(ConnectionState.DISCONNECTED); }
        if (devices.isEmpty()) return ErrorCode.TID_NOT_FOUND.toResult(message = "Device not registered")

        // Uses the command's provider, or else the first registered one. With no providers, or an
        // unknown name, the lookup below returns UNSUPPORTED.
        val providerName = provider ?: terminalOperations.keys.firstOrNull() ?: ""
        XLogger.debug("==> execute: $providerName")
        val operation = terminalOperations[providerName]
            ?: return ErrorCode.UNSUPPORTED.toResult()

        for (device in devices) {
            release(device.id)

            // The payload may be null, in which case no session is cancelled, no status check or
            // timeout applies, and operation.execute receives null.
            val action = operation.toActionPayload(this, data)
            if (action != null) {
                operation.cancelSession(action, device, isSimulation)
            }

            var result: Result<TerminalResult>? = null
            try {
                XLogger.debug("execute: [$type] $data")
                // A status check runs only for PayPayload data, so a payment already completed on
                // the terminal can be returned without charging again.
                result = action?.let {
                    (if (data is PayPayload) it else null)?.let {
                        operation.checkStatus(
                            it,
                            device,
                            uniqueID,
                            isSimulation
                        )
                    }
                }

                // A status result counts only when it has data and no error. Otherwise the
                // operation is run afresh.
                result = if (result?.data == null || result.error != null) {
                    null
                } else {
                    result
                }

                val timeoutType = action?.let { operation.getTimeoutType(it) }
                release(device.id)
                if (result == null) {
                    result = if (timeoutType != null) {
                        // Example: CARD with default settings gives withTimeout of 5 minutes, and
                        // a type missing from the map gives 10.
                        val timeout = operationTimeouts[timeoutType] ?: 10
                        XLogger.debug("Timeout: $timeout minute(s)")
                        withTimeout(timeout.toDuration(DurationUnit.MINUTES)) {
                            operation.execute(action, this@execute, device, isSimulation)
                        }
                    } else {
                        operation.execute(action, this@execute, device, isSimulation)
                    }
                }
            } catch (error: Exception) {
                release(device.id)
                XLogger.debug("Operation Timeout")
                // a timed-out payment may still have gone through on the terminal
                result = action?.let {
                    (if (error is TimeoutCancellationException && data is PayPayload) it else null)?.let {
                        operation.checkStatus(
                            it,
                            device,
                            uniqueID,
                            isSimulation
                        )
                    }
                }

                // The status result is kept when it has data and its error is not NO_DATA_FOUND.
                result = if (result?.data != null && result.error?.code != ErrorCode.NO_DATA_FOUND) {
                    result
                } else {
                    null
                }

                if (result == null) {
                    continue
                }
            }

            XLogger.debug("[Error] ${result?.error?.code}")
            // The device error is set only when there is no data, but the error is always emitted
            // on errorFlow.
            result?.error?.also {
                if (result?.data == null) {
                    device.updateError(it)
                }
                errorFlow.tryEmit(it)
            }

            if (result?.error?.code == ErrorCode.FAILED_TO_CONNECT) {
                // A device that failed to connect is sorted last on the next execute, and the next
                // candidate is tried now.
                device.updatePriority(Int.MAX_VALUE)
                continue
            }

            device.updatePriority(0)
            if (result?.error == null) {
                // On success the collector keeps isRuns true for 2 more seconds, so repeated polls
                // of the same command are still dropped as duplicates.
                delay(2000)
            }

            return result
        }

        return ErrorCode.FAILED_TO_CONNECT.toResult()
    }

    /**
     * ForceCancelException keeps both completion handlers from relaunching. A null ID stops the
     * whole service; otherwise only that terminal's collector is cancelled, and it stays stopped
     * until restart(terminalID) or a full stop or restart.
     */
    open fun stop(terminalID: String? = null) {
        XLogger.debug("[Stop] $terminalID")
        val jobToCancel = if (terminalID == null) {
            // Releases every device from every provider and clears all running flags.
            releaseAll()
            isRuns.clear()
            job
        } else {
            release(terminalID)
            isRuns[terminalID] = false
            jobs[terminalID]
        }
        // ForceCancelException keeps the completion handlers from relaunching the cancelled job.
        jobToCancel?.cancel(ForceCancelException())
        if (terminalID == null) {
            job = null
            serviceStateFlow.value = false
            // Clearing jobs means the next start builds fresh collectors for every ID.
            jobs.clear()
        } else {
            // Kept as a null entry so the polling loop does not start it again.
            jobs[terminalID] = null
        }
    }

    /**
     * A plain cancel lets the completion handlers relaunch the cancelled job; an ID stopped by
     * stop(terminalID) is dropped from jobs so the polling loop starts it again. An ID with no
     * collector restarts everything.
     */
    fun restart(terminalID: String? = null) {
        if (terminalID != null && jobs.containsKey(terminalID)) {
            release(terminalID)
            isRuns[terminalID] = false
            // A live entry is cancelled with a plain cancel, so its handler relaunches it while
            // the service job is running. A null entry, left by stop, makes the safe call give
            // null, so the entry is removed and the next poll starts a collector.
            jobs[terminalID]?.cancel() ?: jobs.remove(terminalID)
        } else {
            releaseAll()
            isRuns.clear()
            jobs.clear()
            // A running service job is cancelled so that its completion handler relaunches it.
            // With no job, the service is started with default arguments.
            job?.cancel() ?: start()
        }
    }

    /**
     * Releases each registered device from each provider, by device rather than by ID.
     */
    internal fun releaseAll() {
        terminalOperations.values.forEach { operation ->
            devices.forEach { operation.release(it) }
        }
    }

    internal fun release(terminalID: String) {
        terminalOperations.values.forEach { it.release(terminalID) }
    }

    /**
     * False when no provider implements TerminalAppLauncherWrapper, including when none are
     * registered.
     */
    fun isProviderAppAvailable(): Boolean {
        return terminalOperations.values.any {
            if (it is TerminalAppLauncherWrapper) it.isProviderAppAvailable() else false
        }
    }
}
