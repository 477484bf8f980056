package co.galnoren.terminal.cashup.data

import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.prettyJson
import kotlinx.serialization.encodeToString

/**
 * Only Status.SUCCESS counts as success; every other status reads as false.
 */
val TerminalResult.isSuccess
    get(): Boolean = status == Status.SUCCESS

fun CashupTerminalResult.toRaw(): String = prettyJson.encodeToString(this)

fun TerminalResult.toRaw(): String = prettyJson.encodeToString(this)
