package co.galnoren.terminal.atom

import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.inteface.BaseProviderAppLauncher
import co.galnoren.terminal.core.inteface.TerminalAppLauncherWrapper
import co.galnoren.terminal.core.service.TerminalCommunicationService

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement

/**
 * Public terminal instance with app launcher support.
 * Singleton for managing Atom payment terminal connections and app availability.
 */
object TerminalAtom : BaseTerminalAtom(), TerminalAppLauncherWrapper {

    /** Atom app package name for app availability/launching. */
    override val packageName: String
        get() = "atom.appbank.navigator"

    /** App launcher for Atom. */
    override var providerAppLauncher: BaseProviderAppLauncher? = null

    /** Internal access to the result flow. */
    internal fun getResultFlow(): MutableStateFlow<Result<JsonElement>> = resultFlow

    /** Uses app launcher communication if available. */
    override val communicationService: TerminalCommunicationService
        get() = if (isProviderAppAvailable()) providerAppLauncher?.communicationService ?: super.communicationService
        else super.communicationService

    /** Internal communication service access. */
    internal fun getCommunicationService(): TerminalCommunicationService = communicationService

    /** Always reports the terminal as reachable. */
    override suspend fun ping(device: TerminalDevice?): Boolean {
        // Replaces the base ping, which answers false for any service other than
        // UnsupportedCommunicationService. This matters because communicationService here may be
        // the app launcher's service, and no device check is made, so this terminal is never
        // reported as unreachable.
        return true
    }

}
