/*
 * Serializable holder whose only behavior is returning the fixed server port from
 * TerminalConstants.
 */
package co.galnoren.terminal.app.data

import co.galnoren.terminal.core.util.TerminalConstants
import kotlinx.serialization.Serializable

/**
 * Client to Client server
 */
@Serializable
class C2CServer {
  fun getPort(): Int = TerminalConstants.SERVER_PORT
}
