/*
 * Singleton CashUp operation that sends traffic through the provider app's launcher when the app
 * is available, and otherwise falls back to the inherited unsupported service. The getter is
 * evaluated on every access, so a launcher assigned later takes effect on the next call.
 */
package co.galnoren.terminal.cashup

import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.inteface.BaseProviderAppLauncher
import co.galnoren.terminal.core.inteface.TerminalAppLauncherWrapper
import co.galnoren.terminal.core.service.TerminalCommunicationService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement

/**
 * Static terminal CashUp object
 */
object TerminalCashup : BaseTerminalCashup(), TerminalAppLauncherWrapper {
    /**
     * Even with the app available, a null providerAppLauncher still falls back to the inherited
     * service.
     */
    override val communicationService: TerminalCommunicationService
        get() {
            return if (isProviderAppAvailable()) {
                providerAppLauncher?.communicationService ?: super.communicationService
            } else {
                super.communicationService
            }
        }

    override val packageName = "cashlez"
    override var providerAppLauncher: BaseProviderAppLauncher? = null

    override fun isProviderAppAvailable() = super.isProviderAppAvailable()

    /**
     * Exposes the inherited resultFlow so that CashupProviderAppLauncher publishes into the same
     * flow this object reads.
     */
    internal fun getResultFlow(): MutableStateFlow<Result<JsonElement>> = resultFlow
    internal fun getCommunicationService(): TerminalCommunicationService = communicationService

    /**
     * Always reports reachable, which bypasses the inherited device and service check.
     */
    override suspend fun ping(device: TerminalDevice?): Boolean {
        return true
    }
}
