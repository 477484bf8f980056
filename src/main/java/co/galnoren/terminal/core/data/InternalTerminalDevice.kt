/*
 * Terminal device built from an id and IP address, with no provider.
 */
package co.galnoren.terminal.core.data

class InternalTerminalDevice(override val id: String, override val ipAddress: String) :
    TerminalDevice() {
    override val provider: String? = null
}
