package co.galnoren.terminal.shc.utils

/**
 * The invoice number (or, for e-wallet, the ref ID) is the first part of a terminal reference.
 */
internal fun List<String>.invoiceNo(): String? = firstOrNull()?.takeIf { it.isNotEmpty() }
