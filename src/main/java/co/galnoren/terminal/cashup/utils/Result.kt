/*
 * Takes the invoice number as the text before a reference's first pipe.
 */
package co.galnoren.terminal.cashup.utils

import co.galnoren.terminal.core.data.TerminalResult

internal fun String.invoiceNo(): String = split("|").first()

internal fun TerminalResult.invoiceNo(): String? = terminalReference?.invoiceNo()
