package co.galnoren.terminal.atom

import co.galnoren.terminal.atom.service.AtomAppToAppLinkService
import co.galnoren.terminal.core.inteface.ProviderAppLauncher
import co.galnoren.terminal.core.service.TerminalCommunicationService

abstract class AtomProviderAppLauncher : ProviderAppLauncher {
  /**
   * This runs in the base constructor, so the service receives this launcher before subclass
   * properties are initialized.
   */
  override val communicationService: TerminalCommunicationService =
    AtomAppToAppLinkService(this, TerminalAtom.resultFlow)
}
