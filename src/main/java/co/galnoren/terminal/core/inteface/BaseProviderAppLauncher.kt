package co.galnoren.terminal.core.inteface

import co.galnoren.terminal.core.service.TerminalCommunicationService

/**
 * Interface that defines the minimum contract for a provider app launcher.
 *
 * All implementations must provide a way to check if the application is available and
 * expose the `TerminalCommunicationService` they use.
 *
 * @property communicationService The service responsible for communication with terminal devices.
 *
 * @see ProviderAppLauncher Used to launch the provider app on terminal devices.
 */
interface BaseProviderAppLauncher {
    val communicationService: TerminalCommunicationService

    /**
     * Takes the package name on each call, so one launcher can check different apps; the wrapper
     * sends its own packageName.
     */
    fun isProviderAppAvailable(packageName: String): Boolean
}
