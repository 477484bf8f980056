/*
 * Registers TerminalBRI and then TerminalNTT as providers with TerminalH2H.
 */
package co.galnoren.terminal.app.util

import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.ntt.TerminalNTT

fun defaultProviders() {
    TerminalH2H.addProvider(TerminalBRI)
    TerminalH2H.addProvider(TerminalNTT)
}
