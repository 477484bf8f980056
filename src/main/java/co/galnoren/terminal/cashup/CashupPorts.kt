/*
 * Port list for the CASHUP TerminalProvider, containing only port 0; JvmName fixes the Java facade
 * class name.
 */
@file:JvmName("TerminalCashupKt")

package co.galnoren.terminal.cashup

val CASH_UP_PORTS = listOf(0)
