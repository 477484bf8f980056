package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.prettyJson

/**
 * Checks whether the [TerminalResult] indicates a successful operation.
 */
public fun TerminalResult.isSuccess(): Boolean {
    // Only Status.SUCCESS counts; every other status returns false.
    return status == Status.SUCCESS
}

/**
 * Formats this [NTTTerminalResult] result as a JSON string
 */
public fun NTTTerminalResult.toRaw(): String {
    // Both overloads encode with the shared prettyJson configuration, so their output formatting
    // matches.
    return prettyJson.encodeToString(NTTTerminalResult.serializer(), this)
}

/**
 * Formats this [TerminalResult] result as a JSON string
 */
public fun TerminalResult.toRaw(): String {
    return prettyJson.encodeToString(TerminalResult.serializer(), this)
}
