/*
 * Adds a membership test that matches actions by their string form.
 */
package co.galnoren.terminal.core.storage

import co.galnoren.terminal.core.data.TerminalAction

fun List<TerminalAction>.contains(value: String): Boolean {
    return firstOrNull {
        it.toString() == value
    } != null
}
