/*
 * Row shape of the Terminal table: two identifiers plus an optional address.
 */
package co.galnoren.terminal.core.data

data class Terminal(
    val tid: String,
    val actualTid: String,
    val ipAddress: String?,
)
