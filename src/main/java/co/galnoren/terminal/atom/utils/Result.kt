/*
 * Returns the invoice number as the text before the first "|" in a terminal reference, or the
 * whole text when there is no "|".
 */
package co.galnoren.terminal.atom.utils

import co.galnoren.terminal.core.data.TerminalResult

internal fun String.invoiceNo(): String {
    return this.split("|")[0]
}

internal fun TerminalResult.invoiceNo(): String? {
    return terminalReference?.invoiceNo()
}
