/*
 * Adds a success check and pretty-printed JSON dumps for terminal results, under the Java class
 * name SHCTerminalResultKt.
 */
@file:JvmName("SHCTerminalResultKt")

package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.prettyJson

/**
 * True only when the status is Status.SUCCESS.
 */
val TerminalResult.isSuccess: Boolean
    get() = status == Status.SUCCESS

fun SHCTerminalResult.toRaw(): String =
    prettyJson.encodeToString(SHCTerminalResult.serializer(), this)

fun TerminalResult.toRaw(): String =
    prettyJson.encodeToString(TerminalResult.serializer(), this)
