/*
 * A base launcher that talks to other apps through an AtomAppToAppLinkService. Subclasses may
 * supply an application, which is null unless overridden.
 */
package co.galnoren.terminal.atom

import android.app.Application
import co.galnoren.terminal.atom.service.AtomAppToAppLinkService
import co.galnoren.terminal.core.inteface.ProviderAppLauncher
import co.galnoren.terminal.core.service.TerminalCommunicationService

abstract class AtomProviderAppLauncher : ProviderAppLauncher {
  open val application: Application? = null

  /**
   * Created once per instance and given this launcher and TerminalAtom's result flow.
   */
  override val communicationService: TerminalCommunicationService =
    AtomAppToAppLinkService(this, TerminalAtom.getResultFlow())
}
