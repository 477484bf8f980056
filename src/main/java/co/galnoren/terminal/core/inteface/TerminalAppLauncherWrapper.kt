/*
 * Pairs a package name with an optional launcher; availability is false while no launcher is set.
 */
package co.galnoren.terminal.core.inteface

interface TerminalAppLauncherWrapper {

    var providerAppLauncher: BaseProviderAppLauncher?

    val packageName: String

    fun isProviderAppAvailable(): Boolean = providerAppLauncher?.isProviderAppAvailable(packageName) ?: false
}
