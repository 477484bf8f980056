package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.prettyJson
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.core.util.XLogger
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Known plain-text error bodies are matched first because they are not JSON and would fail
 * decoding. Any other body must decode as JSON, and any decoding failure becomes INVALID_REQUEST.
 */
fun String.parseBriResponse(): Result<JsonElement> {
    try {
        // The checks run in this order, so a body holding several markers maps to the first one
        // matched.
        return if (this.contains("Unauthorized")) {
            ErrorCode.INVALID_CREDENTIAL.toResult(this)
        } else if (this.contains("Data tidak sesuai")) {
            ErrorCode.INVALID_REQUEST.toResult(this)
        } else if (this.contains("EDC Sedang sibuk")) {
            ErrorCode.TERMINAL_BUSY.toResult(this)
        } else {
            val json = xenJson.decodeFromString<JsonElement>(this)
            // The typed decode is used only to classify the response. Both outcomes carry the raw
            // JsonElement, so unmapped fields are kept.
            val briTerminalResult = xenJson.decodeFromJsonElement<BriTerminalResult>(json)
            val errorData = toError(briTerminalResult)

            if (errorData != null) {
                Result.Error(
                    data = json,
                    error = errorData
                )
            } else {
                Result.Success(
                    data = json
                )
            }
        }
    } catch (e: Exception) {
        XLogger.error(e)
        return ErrorCode.INVALID_REQUEST.toResult(message = "Failed to parse the response - ${e.message}")
    }
}

internal fun BriTerminalResult.isSuccess(): Boolean {
    return BriStatus.successStatusList.contains(status)
}

fun TerminalResult.isSuccess(): Boolean {
    return status == Status.SUCCESS
}

internal fun BriTerminalResult.toRaw(): String {
    return prettyJson.encodeToString(this)
}

fun TerminalResult.toRaw(): String {
    return prettyJson.encodeToString(this)
}
