package co.galnoren.terminal.cashup.utils

import co.galnoren.terminal.cashup.TerminalCashup
import co.galnoren.terminal.core.MultiTerminalOperation
import co.galnoren.terminal.core.PrintReceiptConfiguration

/**
 * Sets whether printing receipts is enabled or not.
 * @param isEnabled - Boolean value to enable or disable printing receipts.
 */
fun PrintReceiptConfiguration.setPrintReceiptEnabled(isEnabled: Boolean) {
    // Only MultiTerminalOperation receivers forward the flag to TerminalCashup; other receivers
    // ignore it.
    if (this is MultiTerminalOperation) {
        TerminalCashup.setPrintReceiptEnabled(isEnabled)
    }
}
