@file:JvmName("TerminalAtomKt")

package co.galnoren.terminal.atom

/** List of supported ports for Atom terminal communication. */
val ATOM_PORTS: List<Int> = listOf(8020)
