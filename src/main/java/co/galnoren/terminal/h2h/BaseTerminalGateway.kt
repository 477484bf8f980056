package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.MultiTerminalOperation
import co.galnoren.terminal.core.PrintReceiptConfiguration
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.exception.ForceCancelException
import co.galnoren.terminal.core.inteface.TerminalAppLauncherWrapper
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.XLogger
import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryLevel
import io.sentry.kotlin.multiplatform.protocol.Breadcrumb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import java.util.Collections
import kotlin.coroutines.cancellation.CancellationException

open class BaseTerminalGateway : MultiTerminalOperation(), PrintReceiptConfiguration {

    init {
        // The gateway's initialization runs on Dispatchers.IO once TerminalApp signals it is
        // initialized.
        TerminalApp.onInitialize = {
            CoroutineScope(Dispatchers.IO).launch {
                fetchInitialCommands(this@BaseTerminalGateway)
            }
        }
    }

    private var cancelCount = 0
    internal var job: Job? = null

    private val interval = 1000L
    internal var operationAttempt = 1
    val isRuns: MutableMap<String, Boolean> = Collections.synchronizedMap(mutableMapOf())

    var devices: List<TerminalDevice> = emptyList()
        private set
    // Synchronized: the poll loop, the listeners' completion handlers and stop/restart callers
    // use it from different threads. A null value marks an id stopped by stop(terminalID).
    private var jobs: MutableMap<String, Job?> = Collections.synchronizedMap(mutableMapOf())
    @set:JvmName("updateAutoStartService")
    var autoStartService = true
    internal val serviceStateFlow = MutableStateFlow(false)
    val isServiceActive = serviceStateFlow.asStateFlow()
    /**
     * One slot with DROP_OLDEST means tryEmit never fails or suspends; a slow collector only sees
     * the latest command list.
     */
    private val commandFlow = MutableSharedFlow<List<Command>>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    internal val combineErrorFlow = MutableStateFlow<Flow<Pair<TerminalDevice?, ErrorData?>>?>(null)

    /**
     * Errors of all registered devices, each paired with the device it came from; the general
     * errors of errorFlow come with a null device.
     */
    val errorsState: Flow<Pair<TerminalDevice?, ErrorData?>> = combineErrorFlow.flatMapLatest {
        it ?: emptyFlow()
    }

    // parent job of the scope used by start() when no scope is given
    private val serviceJob = SupervisorJob()

    fun setNumberOfAttemptPerOperation(attempt: Int) {
        // Values below 1 are reported on errorFlow and the previous value is kept.
        if (attempt < 1) {
            errorFlow.tryEmit(
                ErrorData(
                    ErrorCode.UNKNOWN_ERROR,
                    "Operation attempt value should be more than or equal to 1"
                )
            )
            return
        }
        this.operationAttempt = attempt
    }

    fun setAutoStartService(autoStart: Boolean) {
        this.autoStartService = autoStart
    }

    fun registerDevices(devices: List<TerminalDevice>) {
        registerDevices(null, devices, true)
    }

    fun registerDevices(devices: List<TerminalDevice>, restart: Boolean = true) {
        registerDevices(null, devices, restart)
    }

    fun registerDevices(
        scope: CoroutineScope? = null,
        devices: List<TerminalDevice>,
        restart: Boolean = true
    ) {
        Sentry.configureScope {
            it.addBreadcrumb(
                Breadcrumb(
                    SentryLevel.INFO, "Register device", data = mutableMapOf(
                        "Terminal ID" to devices.map { it.id }.toString()
                    )
                )
            )
        }
        this.devices = devices
        // Each device's errors are paired with that device and merged with the general error
        // flow's errors.
        val newList = devices.map { device -> device.error.map { device to it } } + errorFlow.errorOnly()
        // Replacing the value makes errorsState switch to the new set through flatMapLatest.
        combineErrorFlow.value = newList.merge()
        // The service starts only when both autoStartService and restart are true.
        if (autoStartService && restart) start(scope)
    }

    suspend fun testDevicesConnection(): List<TerminalDevice> {
        devices.forEach {
            updateState(it, ConnectionState.CONNECTING)
            // any stops pinging after the first provider that reaches the device.
            val anyReachable = terminalOperations.values.any { ops ->
                val isReachable: Boolean = ops.ping(it)
                XLogger.debug("[Ping] ${ops.terminalProvider.name}")
                isReachable
            }

            XLogger.debug("[Ping] isReachable: $anyReachable")
            if (!anyReachable) {
                updateState(it, ConnectionState.UNREACHABLE)
                // Unreachable devices get the largest priority value and reachable ones 0.
                updatePriority(it, Int.MAX_VALUE)
            } else updatePriority(it, 0)
        }

        return devices
    }

    fun errorState(terminalDevice: TerminalDevice) = terminalDevice.error

    fun observeError(onResult: (TerminalDevice?, ErrorData?) -> Unit) =
        observeError(CoroutineScope(Dispatchers.IO), onResult)

    fun observeError(
        scope: CoroutineScope,
        onResult: (TerminalDevice?, ErrorData?) -> Unit,
    ) = scope.launch {
        errorsState.collectLatest {
            onResult(it.first, it.second)
        }
    }

    fun observeService(onResult: (isActive: Boolean) -> Unit) =
        observeService(CoroutineScope(Dispatchers.IO), onResult)

    fun observeService(scope: CoroutineScope, onResult: (isActive: Boolean) -> Unit) =
        scope.launch {
            serviceStateFlow.collectLatest {
                onResult(it)
            }
        }

    fun connectionState(device: TerminalDevice): Flow<ConnectionState> = device.state

    fun observeConnection(device: TerminalDevice, onResult: (ConnectionState) -> Unit) =
        observeConnection(CoroutineScope(Dispatchers.IO), device, onResult)

    fun observeConnection(
        scope: CoroutineScope,
        device: TerminalDevice,
        onResult: (ConnectionState) -> Unit,
    ) = scope.launch {
        connectionState(device).collectLatest {
            onResult(it)
        }
    }

    /**
     * the start function is used to start service, recommended to use after registerDevices
     * @param scope a coroutine scope
     * @param onComplete called when the start function completed, either by error or service stop completely
     * @param completer called to check whether start service has error or not
     */
    open fun start(
        scope: CoroutineScope? = null,
        onComplete: () -> Unit = {},
        completer: (ErrorData?) -> Unit = {}
    ) {
        startInternal(
            {
                // Evaluated on every relaunch, so a caller scope is reused while the default
                // builds a fresh scope under serviceJob each time.
                scope ?: CoroutineScope(serviceJob + Dispatchers.IO)
            },
            onComplete = onComplete,
            completer = completer,
        )
    }

    internal fun startInternal(
        scope: () -> CoroutineScope,
        onComplete: () -> Unit,
        completer: (ErrorData?) -> Unit,
    ) {
        // Only one service job may run; calling again while it is active does nothing.
        val isJobActive = job?.isActive ?: false
        if (isJobActive) return
        // With no registered devices nothing is launched and completer is never called.
        if (devices.isNotEmpty()) {
            job = scope().launch {
                cancelCount = 0
                serviceStateFlow.value = true
                suspendStart(this, completer = completer)
            }

            job?.invokeOnCompletion { throwable ->
                XLogger.debug("[Cancel] $throwable")
                // A completion caused by stop() (ForceCancelException) ends the service. Any other
                // completion relaunches it, unless cancelCount has reached 2. cancelCount is reset
                // to 0 whenever a launched job starts running, so it only climbs when jobs
                // complete without their body running, e.g. in an already cancelled scope. Three
                // such completions in a row (0, 1, 2) end the service.
                if (throwable is ForceCancelException || (cancelCount++) >= 2) {
                    serviceStateFlow.value = false
                    job = null
                    onComplete()
                } else startInternal(scope, onComplete, completer)
            }

            // Reports that the service was launched, not the outcome of any poll; poll errors
            // reach completer later from suspendStart.
            completer(null)
        }
    }

    internal fun suspendStart(
        scope: CoroutineScope,
        completer: (ErrorData?) -> Unit = {},
    ) {
        scope.launch {
            do {
                serviceStateFlow.value = true
                // Several devices may share an id; one listener per id.
                devices.map { it.id }.distinct().forEach {
                    // Skips ids whose listener is still active so the 1000 ms loop does not stack
                    // duplicates, and ids stopped by stop(terminalID).
                    if (jobs.containsKey(it) && jobs[it]?.isActive != false) return@forEach
                    // onRecreate keeps the map pointing at the recreated job after a listener
                    // restarts itself.
                    jobs[it] = start(scope, listOf(it), {}) { job ->
                        jobs[it] = job
                    }
                }

                val tids = devices.map { it.id }.distinct()
                if (tids.isNotEmpty()) {
                    XLogger.debug("TID Query: $tids")
                    try {
                        commands(tids).apply {
                            error?.let {
                                completer(it)
                                XLogger.debug("Error: $it")
                                devices.forEach { device ->
                                    updateError(device, it)
                                }
                                // The general error flow receives the poll error; on success it
                                // receives null to clear it.
                                errorFlow.tryEmit(it)
                            } ?: run {
                                errorFlow.tryEmit(null)
                                completer(null)
                                data?.let { cs ->
                                    commandFlow.tryEmit(cs)
                                }
                            }
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failed fetch, e.g. no network, is reported like an error answer.
                        ErrorCode.UNKNOWN_ERROR.toError(e.message).let {
                            completer(it)
                            devices.forEach { device -> updateError(device, it) }
                            errorFlow.tryEmit(it)
                        }
                    }
                }
                // Polls again after interval, 1000 ms, until the enclosing job is cancelled.
                delay(interval)
            } while (true)
        }
    }


    fun getClassName(command: Command?) = command?.data?.let { it::class.simpleName }

    private fun start(
        scope: CoroutineScope,
        tids: List<String>,
        completer: (ErrorData?) -> Unit,
        onRecreate: (Job) -> Unit
    ): Job {
        // Clears any earlier error when a listener starts or is recreated.
        errorFlow.tryEmit(null)
        XLogger.debug("==| Service started: $tids")

        val job = scope.launch {
            // Returning true drops the new list as a duplicate. A list counts as a duplicate only
            // while one of these tids is running, connecting or connected, and it matches the
            // previous list's first command in data class, type and attempts, plus either
            // commandId or paymentRequestId. collectLatest then cancels any handling still in
            // progress when a different list arrives.
            commandFlow.mapCommandFlow(tids).distinctUntilChanged { old, new ->
                val oldCommand = old.firstOrNull()
                val newCommand = new.firstOrNull()
                val isOldRunning = tids.any {
                    isRuns[it] == true || devices.find { d -> d.id == it && (d.state.value == ConnectionState.CONNECTING || d.state.value == ConnectionState.CONNECTED) } != null
                }
                if (!isOldRunning) {
                    return@distinctUntilChanged false
                }
                if (getClassName(oldCommand) != getClassName(newCommand)) {
                    return@distinctUntilChanged false
                }

                if (oldCommand?.type != newCommand?.type) {
                    return@distinctUntilChanged false
                }

                val oldData = oldCommand?.data
                val newData = newCommand?.data
                oldData?.attempts == newData?.attempts && (oldCommand?.commandId == newCommand?.commandId || oldCommand?.paymentRequestId == newCommand?.paymentRequestId)
            }.filter { it.isNotEmpty() }.collectLatest {
                handleCommands(
                    tids,
                    this@BaseTerminalGateway,
                    completer,
                    it
                )
            }
        }
        job.invokeOnCompletion { cause ->
            XLogger.debug("Cancel: $tids $cause ${this@BaseTerminalGateway.job?.isCancelled}")
            // Stopped by stop() or with the whole service gone, the listener stays down. Otherwise
            // it recreates itself and hands the new job back through onRecreate so jobs holds the
            // live one. Only the devices of these tids change state.
            if (cause is ForceCancelException || this@BaseTerminalGateway.job == null || this@BaseTerminalGateway.job?.isCancelled == true) {
                devices.filter { it.id in tids }.forEach {
                    updateState(it, ConnectionState.DISCONNECTED)
                }
            } else {
                onRecreate(start(scope, tids, completer, onRecreate))
                devices.filter { it.id in tids }.forEach {
                    updateState(it, ConnectionState.UNKNOWN)
                }
            }
        }
        return job
    }

    /**
     * Runs a command on the registered devices of its terminal id, through its provider. The
     * polling path and the HTTP server both call it.
     */
    suspend fun execute(
        request: Command,
        simulation: Boolean = false,
        onInProgress: (ErrorData?) -> Unit
    ): Result<TerminalResult>? =
        request.execute(
            devices.filter { it.id == request.terminalId }
                .sortedWith(executeComparator()),
            simulation,
            completer = onInProgress,
        )

    private suspend fun fetchInitialCommands(gateway: BaseTerminalGateway) =
        InitialCommandFetch(gateway)()

    private fun Flow<ErrorData?>.errorOnly() = GeneralErrorFlow(filterNotNull())

    private fun Flow<List<Command>>.mapCommandFlow(tids: List<String>) = CommandsForTerminalsFlow(this, tids)

    private suspend fun handleCommands(
        tids: List<String>,
        gateway: BaseTerminalGateway,
        completer: (ErrorData?) -> Unit,
        commands: List<Command>
    ) = CommandAttemptRunner(tids, gateway, completer)(commands)

    private fun executeComparator() = DevicePriorityComparator()

    /**
     * stops the service and its background task
     * @param terminalID if NULL, entire service are canceled, if not, only the active terminalID
     */
    open fun stop(terminalID: String? = null) {
        XLogger.debug("[Stop] $terminalID")
        val job = if (terminalID == null) {
            releaseAll()
            isRuns.clear()
            this@BaseTerminalGateway.job
        } else {
            release(terminalID)
            isRuns[terminalID] = false
            jobs[terminalID]
        }
        // ForceCancelException tells both completion handlers not to relaunch.
        job?.cancel(ForceCancelException())
        if (terminalID == null) {
            this@BaseTerminalGateway.job = null
            serviceStateFlow.value = false
            jobs.clear()
        } else {
            // Kept as a null entry so the poll loop does not start it again.
            jobs[terminalID] = null
        }
    }

    fun restart(terminalID: String? = null) {
        // An id with no listener job is handled as a full restart.
        if (terminalID == null || !jobs.containsKey(terminalID)) {
            releaseAll()
            isRuns.clear()
            jobs.clear()
            val currentJob = this@BaseTerminalGateway.job
            // With no service job a new one is started. Otherwise a plain cancel lets the
            // completion handler relaunch the service.
            if (currentJob == null) start() else currentJob.cancel()
        } else {
            release(terminalID)
            isRuns[terminalID] = false
            // A plain cancel makes the listener recreate itself through onRecreate; a stopped id is
            // dropped from jobs so the poll loop starts it again.
            jobs[terminalID]?.cancel() ?: jobs.remove(terminalID)
        }
    }

    internal fun releaseAll() {
        devices.forEach { release(it.id) }
    }

    /**
     * Check if provider application is exist in a device. If provider is not installed or there is no provider, the function will returns FALSE.
     */
    val isProviderAppAvailable: Boolean get() {
        return terminalOperations.any { it.value is TerminalAppLauncherWrapper && (it.value as TerminalAppLauncherWrapper).isProviderAppAvailable() }
    }

    /**
     * Return a provider operation that has isProviderAppAvailable funtion. Return NULL if there is no provider attached
     */
    val providerWithAppLauncher: TerminalOperation? get() {
        return terminalOperations.filterValues { providerOps -> providerOps is TerminalAppLauncherWrapper && providerOps.isProviderAppAvailable() }.values.firstOrNull()
    }

    /**
     * Actions are not supported by the base gateway.
     */
    override suspend fun doAction(
        actionJob: ActionJob,
        payload: Action,
        device: TerminalDevice?,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        isSynchronize: Boolean,
    ): Result<TerminalResult> = ErrorCode.UNSUPPORTED.toResult()
}
