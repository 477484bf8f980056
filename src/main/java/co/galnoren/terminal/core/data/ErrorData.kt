/*
 * Serializable error payload whose code is read from the error_code field; transform turns it into
 * a Result through the code's toResult, passing the message along.
 */
package co.galnoren.terminal.core.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ErrorData(
    @SerialName("error_code")
    val code: ErrorCode,
    val message: String?
) {
    fun <T> transform(): Result<T> {
        return code.toResult(message)
    }
}
