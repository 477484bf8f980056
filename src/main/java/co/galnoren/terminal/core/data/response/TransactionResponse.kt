package co.galnoren.terminal.core.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the body still decode.
 */
@Serializable
data class TransactionResponse(
    val code: String? = null,

    @SerialName("error_code")
    val errorCode: String? = null,

    val errors: List<Error>? = null,

    val message: String? = null,

    val msg: String? = null
) {
    // Prefers a non-blank "code", falling back to "error_code".
    val apiCode: String? get() {
        // Only "code" is blank-checked; a blank "error_code" is returned unchanged.
        return code?.takeIf { it.isNotBlank() } ?: errorCode
    }

    // Prefers a non-blank "message", falling back to "msg".
    val apiMessage: String? get() {
        return message?.takeIf { it.isNotBlank() } ?: msg
    }
}
