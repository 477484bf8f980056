package co.galnoren.terminal.core.inteface

import android.content.Intent
import co.galnoren.terminal.core.data.TerminalDevice

/**
 * Interface for launching the POS terminal application.
 *
 * It extends [BaseProviderAppLauncher] and adds the ability to launch the terminal app
 * with a customizable intent.
 */
interface ProviderAppLauncher : BaseProviderAppLauncher {
    /**
     * Launches the POS terminal application on the specified device.
     *
     * This method attempts to start the terminal app with the given package name
     * and allows customization of the launch intent through the builder function.
     *
     * @param device The terminal device where the app should be launched
     * @param packageName The package name of the terminal app to launch
     * @param builder A function that allows customization of the launch intent
     *        before it's used to start the activity
     * @return `true` if the app was successfully launched, `false` otherwise
     */
    suspend fun launchApp(
        device: TerminalDevice,
        packageName: String,
        builder: Intent.() -> Intent = { this }
    ): Boolean
}
