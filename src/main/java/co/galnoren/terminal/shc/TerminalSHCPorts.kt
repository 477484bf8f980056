@file:JvmName("TerminalSHCKt")

package co.galnoren.terminal.shc

/**
 * Handed to the SHC TerminalProvider. Requests go app-to-app, so the port is not used to reach
 * the terminal.
 */
val SHC_PORTS: List<Int> = listOf(0)
