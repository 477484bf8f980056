/*
 * Terminal exception whose construction logs its message and device, then passes errorData to the
 * device when one is given, even if it is never thrown.
 */
package co.galnoren.terminal.core.data

import co.galnoren.terminal.core.util.XLogger

open class BaseTerminalException(
    val device: TerminalDevice?,
    errorData: ErrorData,
    message: String?,
) : Exception(message) {
    override val message: String? = message

    init {
        XLogger.debug("BaseTerminalException: ${this.message}")
        XLogger.debug("BaseTerminalException: $device")
        device?.updateError(errorData)
    }
}
