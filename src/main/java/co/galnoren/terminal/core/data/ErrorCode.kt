package co.galnoren.terminal.core.data

import kotlinx.serialization.Serializable

/**
 * Error codes as written on the wire (the constant names), each with the HTTP status the gateway
 * answers with. Where several share a status, the first is the one a status maps back to.
 */
@Serializable
enum class ErrorCode(val responseCode: Int?) {
    INVALID_REQUEST(400),
    ILLEGAL_PARAMETER(400),
    TID_NOT_MATCH(400),
    AUTHENTICATION_FAILED(401),
    INVALID_CREDENTIAL(401),
    DECLINED_BY_READER(402),
    DECLINED_BY_ISSUER(402),
    TRANSACTION_FAILED(402),
    WRONG_PIN(402),
    PIN_TRIES_EXCEEDED(402),
    INVALID_CARD(402),
    CARD_EXPIRED(402),
    STOLEN_CARD(402),
    INSUFFICIENT_FUNDS(402),
    CHIP_CARD_DETECTED(402),
    PAYMENT_UNPAID(402),
    DATA_NOT_FOUND(404),
    NO_DATA_FOUND(404),
    TID_NOT_FOUND(404),
    ORIGINAL_TRANSACTION_NOT_FOUND(404),
    TIMEOUT(408),
    TERMINAL_BUSY(409),
    DUPLICATED(409),
    REFUNDED(409),
    CANCELLED(409),
    VOID_FAILED(422),
    RECONCILE_ERROR(422),
    NEED_DO_SETTLEMENT(422),
    BAD_BATCH_NUMBER(422),
    ACTION_CANNOT_BE_COMPLETED(422),
    INTERNAL_SERVER_ERROR(500),
    ENCRYPTION_FAILED(500),
    UNKNOWN_ERROR(500),
    UNSUPPORTED(501),
    UNABLE_TO_ROUTE(502),
    SEND_FAILED(502),
    SERVICE_UNAVAILABLE(503),
    FAILED_TO_CONNECT(503),
    NOT_CONNECTED(503),
    ISSUER_INOPERATIVE(503),
    ;

    fun <T> toResult(message: String? = null, payload: T? = null, isoResponseCode: String? = null): Result<T> = Result.Error(payload, toError(message))

    fun toError(message: String? = null): ErrorData = ErrorData(this, message)
}
