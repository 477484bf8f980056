package co.galnoren.terminal.atom.data

import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.prettyJson

internal fun TerminalResult.isSuccess(): Boolean {
    return status == Status.SUCCESS
}

internal fun AtomTerminalResult.toRaw(): String {
    return prettyJson.encodeToString(
        AtomTerminalResult.serializer(),
        this
    )
}

internal fun TerminalResult.toRaw(): String {
    return prettyJson.encodeToString(
        TerminalResult.serializer(),
        this
    )
}
