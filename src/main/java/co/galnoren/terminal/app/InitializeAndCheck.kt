/*
 * Calls the setter with an empty string and INTEGRATION mode before running the update check.
 */
package co.galnoren.terminal.app

import co.galnoren.terminal.core.util.TerminalMode

internal fun initializeAndCheck(
    initializerSetter: (String, TerminalMode) -> Unit,
    checkForUpdates: () -> Unit,
) {
    initializerSetter("", TerminalMode.INTEGRATION)
    checkForUpdates()
}
