/*
 * Callback receiving a terminal result or an error, both nullable.
 */
package co.galnoren.terminal.core.base

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalResult

fun interface ResultListener {
    fun invoke(data: TerminalResult?, error: ErrorData?)
}
