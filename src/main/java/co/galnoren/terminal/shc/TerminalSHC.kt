package co.galnoren.terminal.shc

import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.inteface.BaseProviderAppLauncher
import co.galnoren.terminal.core.inteface.TerminalAppLauncherWrapper
import co.galnoren.terminal.core.service.TerminalCommunicationService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement

/**
 * Public SHC terminal with app launcher support: requests go to the SHC app when it is installed.
 */
object TerminalSHC : BaseTerminalSHC(), TerminalAppLauncherWrapper {

    /** The SHC app, whose TransactionReceiver takes the requests. */
    override val packageName: String
        get() = "com.sc.mf919"

    override var providerAppLauncher: BaseProviderAppLauncher? = null

    internal fun getResultFlow(): MutableStateFlow<Result<JsonElement>> = resultFlow

    /** Uses the launcher's app link when the SHC app is available. */
    override val communicationService: TerminalCommunicationService
        get() = if (isProviderAppAvailable()) providerAppLauncher?.communicationService ?: super.communicationService
        else super.communicationService
}
