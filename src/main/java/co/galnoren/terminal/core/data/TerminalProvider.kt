/*
 * Groups a provider's name and currency with ports visible only inside the module.
 */
package co.galnoren.terminal.core.data

class TerminalProvider(
    val name: String,
    val currency: String,
    internal val ports: List<Int>
)
