/*
 * Deprecated serializable subclass of the core TerminalDevice that adds a mutable active flag,
 * which defaults to true.
 */
package co.galnoren.terminal.h2h.data

import kotlinx.serialization.Serializable

@Deprecated(
    "Please use co.galnoren.terminal.core.data.TerminalDevice.Companion.create()",
    replaceWith = ReplaceWith("co.galnoren.terminal.core.data.TerminalDevice")
)
@Serializable
public data class TerminalDevice(
    override var id: String,
    override var ipAddress: String,
    var active: Boolean = true,
) : co.galnoren.terminal.core.data.TerminalDevice() {
    /**
     * Not a constructor parameter, so data-class equals, hashCode and copy ignore it.
     */
    override val provider: String? = null
}
