/*
 * Base for launchers of the CashUp app. Its communication service is a CashupAppLinkService built
 * from this launcher and from the result flow it shares with TerminalCashup.
 */
package co.galnoren.terminal.cashup

import co.galnoren.terminal.cashup.service.CashupAppLinkService
import co.galnoren.terminal.core.inteface.ProviderAppLauncher
import co.galnoren.terminal.core.service.TerminalCommunicationService

abstract class CashupProviderAppLauncher : ProviderAppLauncher {
    override val communicationService: TerminalCommunicationService =
        CashupAppLinkService(this, TerminalCashup.getResultFlow())
}
