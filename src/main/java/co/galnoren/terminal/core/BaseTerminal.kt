package co.galnoren.terminal.core

import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.storage.DriverFactory
import co.galnoren.terminal.core.util.LogLevel
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.XLogger

public abstract class BaseTerminal {
    /**
     * Each instance creates its own AppTerminal; BaseTerminalOperation uses the one held by the
     * TerminalApp object.
     */
    internal val terminal = AppTerminal()

    /**
     * Provides a closure to be executed when the initialization process is completed.
     */
    var onInitialize: (() -> Unit)? = null

    /**
     * Initializes the terminal with the given driver, client key, app information and mode.
     * @param driver - setup driver from terminalDriverFactory
     * @param clientKey - The client key obtained from Galnoren Financial Product -Cashup
     * @param appInfo - The app's information & version
     * @param mode - The app's operating mode, as defined in the Information
     */
    internal fun initialize(
        driver: DriverFactory,
        clientKey: String,
        appInfo: AppInformation,
        mode: TerminalMode,
    ) {
        terminal.initialize(driver, clientKey, appInfo, mode)
        // Runs only after terminal.initialize returns, so a throw there skips the callback.
        onInitialize?.invoke()
    }


    /**
     * Platform Android: If the app uses Galnoren Financial Product -Cashup, use this method to get your client key
     */
    public val clientKey: String
        get() = terminal.networkService.apiKey

    /**
     * Set the logging level to enable or disable logging messages within the SDK
     * The log level to set, indicating the minimum severity of messages that should be logged
     */

    public fun setLogLevel(level: LogLevel) {
        terminal.setLogLevel(level)
    }

    /**
     * By Calling this method, you can ensure the health of the SDK and its services.
     * If the return value is true, the SDK and its services are in a healthy state and
     * are functioning properly. If the return value is false, there might be an issue with
     * the SDK and its services that needs attention.
     */
    public suspend fun healthCheck(): Boolean = terminal.networkService.health() is Result.Success<*>

    /**
     * By Calling this method,
     * you can obtain the latest version details and download links for the SDK and its services.
     * This information helps you stay up-to-date with the latest features,
     * improvements, and bug fixes available for the SDK.
     */
    public suspend fun versionCheck(): LatestVersion? = terminal.checkVersion()


    /**
     * Separate from the internal initialize above: it only logs and changes no terminal state.
     */
    protected fun initialize() {
        XLogger.debug("initialize")
    }
}
