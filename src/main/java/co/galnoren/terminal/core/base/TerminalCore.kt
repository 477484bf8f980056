/*
 * Abstract base for terminal cores whose converted values are a numeric type T. It owns network
 * services for the live, test and version-check endpoints, a security object, a mock database and
 * a registry of one TerminalOperation per provider. Subclasses supply the actions, Wi-Fi and
 * socket control and value conversion. The base chooses the network service from mode on every
 * read, streams connection states and traced payloads to callbacks through coroutines, and runs
 * the version check. database is lateinit and must be assigned before any code reads it.
 */
package co.galnoren.terminal.core.base

import co.galnoren.terminal.core.AppInformation
import co.galnoren.terminal.core.BuildKonfig
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ConnectionType
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalProvider
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.di.BaseSecurity
import co.galnoren.terminal.core.di.getSecurity
import co.galnoren.terminal.core.service.InternalNetworkService
import co.galnoren.terminal.core.storage.DatabaseHandler
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.LogLevel
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.XLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

abstract class TerminalCore<T: Number> {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var database: DatabaseHandler

    // Information related
    internal var deviceIpAddress: String? = null

    // Network related
    private val actualBriNetworkService: InternalNetworkService =
        InternalNetworkService(BuildKonfig.bri_edc_service_url)
    /**
     * Serves every mode other than LIVE and also backs mockDatabase.
     */
    private val testBriNetworkService: InternalNetworkService =
        InternalNetworkService(BuildKonfig.bri_test_edc_service_url)

    private val checkVersionNetworkService: InternalNetworkService =
        InternalNetworkService(BuildKonfig.check_version_url)

    /**
     * Declared before mockDatabase, so mockDatabase is built with this initial instance and keeps
     * that reference even if security is reassigned later.
     */
    internal var security: BaseSecurity = getSecurity(BuildKonfig.new_encryption_key)

    /**
     * Starts at null, so a new observer first gets null. As a StateFlow it also skips a value
     * equal to the current one.
     */
    private val payloadFlow = MutableStateFlow<Map<String, JsonElement>?>(null)

    internal var appInformation: AppInformation? = null

    internal val mockDatabase =
        DatabaseHandler(testBriNetworkService, null, security)

    var mode: TerminalMode = TerminalMode.LIVE

    /**
     * Evaluated on each access, so a call to setTerminalMode takes effect on the next read. For
     * example, LIVE gives the live service and TEST or any other mode gives the test service.
     */
    val networkService: InternalNetworkService get() {
        return when (mode) {
            TerminalMode.LIVE -> actualBriNetworkService
            else -> testBriNetworkService
        }
    }

    /**
     * Keyed by provider, so addOperation replaces any operation already registered for the same
     * provider.
     */
    internal val operations: MutableMap<TerminalProvider, TerminalOperation> = mutableMapOf()

    open fun setLogLevel(level: LogLevel) {
        XLogger.setLogLevel(level)
    }

    open fun setTerminalMode(mode: TerminalMode) {
        this.mode = mode
    }

    abstract fun setDeviceIpAddress(deviceIpAddress: String)

    // === ALL COMMANDS ===
    abstract suspend fun doAction(
        actionJob: ActionJob,
        terminalOperation: TerminalOperation,
        payload: Action,
        device: TerminalDevice,
        orderId: String? = null,
        paymentRequestId: String? = null,
        isSimulation: Boolean = false,
        isSynchronize: Boolean = true,
    ): Result<TerminalResult>

    // === WIFI ===
    abstract fun useWifi(terminalOperation: TerminalOperation)

    // === SOCKET ===
    abstract fun disconnect(terminalOperation: TerminalOperation)

    // === Observe Connections ===
    abstract fun connectionState(terminalOperation: TerminalOperation): Flow<ConnectionState>

    fun observeConnection(terminalOperation: TerminalOperation, onResult: (ConnectionState) -> Unit): Job {
        // A fresh scope is created on every call and is not tied to any lifecycle, so only the
        // returned Job can stop the collection.
        val scope = CoroutineScope(Dispatchers.IO)
        return observeConnection(scope, terminalOperation, onResult)
    }

    fun observeConnection(
        scope: CoroutineScope,
        terminalOperation: TerminalOperation,
        onResult: (ConnectionState) -> Unit,
    ): Job {
        return scope.launch {
            // Reads the operation's own connectionState property rather than the abstract
            // connectionState(terminalOperation).
            terminalOperation.connectionState.collectLatest {
                onResult(it)
            }
        }
    }

    // Tracing Related
    internal open fun setConnectionType(terminalOperation: TerminalOperation, connectionType: ConnectionType) {
        terminalOperation.setConnectionType(connectionType)
    }

    internal fun tracePayload(sendData: Map<String, JsonElement>?) {
        // Outside debug builds this does nothing, so payload observers only ever see the initial
        // null.
        if (BuildKonfig.DEBUG_ABLE) {
            payloadFlow.value = sendData
        }
    }

    fun observePayload(scope: CoroutineScope, onResult: (Map<String, JsonElement>?) -> Unit): Job {
        return scope.launch {
            // Delivers the current value at once, then each new distinct payload, until the scope
            // or the returned Job is cancelled.
            payloadFlow.collectLatest { onResult.invoke(it) }
        }
    }

    abstract fun wifiState(terminalOperation: TerminalOperation): Flow<ConnectionState>

    /**
     * Converts a JSON primitive or a raw string into the core's numeric type; each subclass
     * defines the rules.
     */
    protected abstract fun transformValue(json: JsonPrimitive?): T
    protected abstract fun transformValue(json: String?): T

    fun addOperation(terminalOperation: TerminalOperation) {
        operations[terminalOperation.terminalProvider] = terminalOperation
    }

    /**
     * Returns null when app information is unset or the request throws. Any exception is logged
     * and never rethrown.
     */
    suspend fun checkVersion(): LatestVersion? {
        try {
            // Nothing to check until the app information has been set
            val appInformation = appInformation ?: return null
            return checkVersionNetworkService.checkVersion(appInformation)
        } catch (e: Exception) {
            XLogger.error(e)
            return null
        }
    }
}
