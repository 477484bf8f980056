package co.galnoren.terminal.shc

import android.app.Application
import co.galnoren.terminal.core.inteface.ProviderAppLauncher
import co.galnoren.terminal.core.service.TerminalCommunicationService
import co.galnoren.terminal.shc.service.SHCAppToAppLinkService

/**
 * The SHC app answers by starting [providerName]/[className] (Package_Name/Activity_Name in the
 * txn_map), which should be shc/activity/ResultActivity of this app.
 */
abstract class SHCProviderAppLauncher(
    providerName: String,
    className: String
) : ProviderAppLauncher {
    val packageName: String = providerName
    val activityName: String = className

    open val application: Application? = null

    override val communicationService: TerminalCommunicationService =
        SHCAppToAppLinkService(this, TerminalSHC.getResultFlow())
}
