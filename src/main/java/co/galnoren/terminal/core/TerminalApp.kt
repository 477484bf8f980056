package co.galnoren.terminal.core

import android.content.Context

import co.galnoren.terminal.core.di.AndroidAppModule
import co.galnoren.terminal.core.storage.DriverFactory
import co.galnoren.terminal.core.util.TerminalMode

public object TerminalApp : BaseTerminal() {
    /**
     * Use this method for general initialization
     * @param context - The Android context to fetch related information from
     * @param clientKey - The client key obtained from Galnoren Financial Product -Cashup
     * @param mode - The app's operating mode, as defined in the Information
     */
    public fun initialize(
        context: Context,
        clientKey: String,
        mode: TerminalMode,
    ) {
        var appName = ""
        // Runs before the package lookup, so it happens even if that lookup fails.
        AndroidAppModule.loadPublicKey(context)
        var version = ""
        // A throw leaves unread values empty; appName is read after version, so it also stays
        // empty.
        try {
            version = context.packageManager.getPackageInfo(
                context.packageName,
                0
            ).versionName.orEmpty()
            appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        } catch (e: Exception) {
            // Missing package information falls back to empty values
        }
        val appInfo = AppInformation(
            appId = context.packageName,
            appName = appName,
            version = version,
        )
        super.initialize(driver = DriverFactory(context), clientKey = clientKey, appInfo = appInfo, mode = mode)
        // Calls the protected logging overload after setup, once onInitialize has already run.
        initialize()
    }

    /**
     * Use this method to fetch the TerminalMode
     */
    public val mode: TerminalMode
        get() = terminal.mode
}
