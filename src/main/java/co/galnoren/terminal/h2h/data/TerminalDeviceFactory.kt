/*
 * Extension on the deprecated type's companion that returns a plain core TerminalDevice with
 * read-only id and address, a null provider and no active flag.
 */
package co.galnoren.terminal.h2h.data

public fun TerminalDevice.Companion.create(id: String, ipAddress: String): co.galnoren.terminal.core.data.TerminalDevice {
    return object : co.galnoren.terminal.core.data.TerminalDevice() {
        override val id: String = id
        override val ipAddress: String = ipAddress
        override val provider: String? = null
    }
}
