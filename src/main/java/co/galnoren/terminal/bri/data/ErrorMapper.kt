/*
 * Turns a BRI terminal response into an ErrorData, or null when there is nothing to report. The
 * response code is split into a leading code and trailing info text, and a successful response
 * stops there. An unpaid status wins over every code; otherwise toSaleErrorMapper picks the
 * ErrorCode from the code, the action and the text.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.util.XLogger

const val TC_TRANSACTION_CANCELLED = "TC - Transaksi dibatalkan"

/**
 * A non-null error mapped from data comes first; when data is null or maps to null, the Result's
 * own error is returned instead.
 */
internal fun Result<BriTerminalResult>.toError(): ErrorData? =
    this.data?.let { toError(it) } ?: this.error

internal fun toError(response: BriTerminalResult): ErrorData? {
    // Splits at the first space only, so "-01 TC - Timeout x" gives code "-01" and info "TC -
    // Timeout x"; a null responseCode returns null.
    response.responseCode?.split(" ", limit = 2)?.let { code ->
        val originalCode = code.firstOrNull().orEmpty()

        if (response.isSuccess()) return null

        val finalCode = if (response.status == BriStatus.UNPAID) {
            ErrorCode.PAYMENT_UNPAID
        } else {
            toSaleErrorMapper(response.action, originalCode, code.getOrNull(1).orEmpty(), response.message)
        }

        return finalCode.toError(message = response.message)
    }
    return null
}

fun toSaleErrorMapper(
    action: BRITerminalAction?,
    code: String,
    info: String,
    message: String?,
): ErrorCode {
    XLogger.info("code: $code, info: $info, message: $message")

    return when (code) {
        "00" -> when (action) {
            BRITerminalAction.REFUND_QRIS -> ErrorCode.REFUNDED
            else -> ErrorCode.DUPLICATED
        }

        "N/A" -> when (message) {
            "Lakukan settlement purchase" -> ErrorCode.NEED_DO_SETTLEMENT
            else -> ErrorCode.DATA_NOT_FOUND
        }

        "null" -> when (action) {
            BRITerminalAction.VOID -> ErrorCode.VOID_FAILED
            else -> ErrorCode.UNKNOWN_ERROR
        }
        /* ============ BEGIN handle `-01` code ============ */
        "-01" -> when {
            info.contains("TC - 50 - Pin Salah") -> ErrorCode.WRONG_PIN
            info.contains("TC - 50 ") -> ErrorCode.DECLINED_BY_READER
            info.contains("TC - Timeout ") -> ErrorCode.TIMEOUT
            info.contains("TC - Kartu chip terdeteksi") -> ErrorCode.CHIP_CARD_DETECTED
            info.contains("TC - Proses gagal") -> ErrorCode.DECLINED_BY_READER
            info.contains("TC - Kartu tidak didukung") -> ErrorCode.DECLINED_BY_READER
            info.contains("TC - Kartu tercabut") -> ErrorCode.DECLINED_BY_READER
            info.contains("TC - 58") -> ErrorCode.TRANSACTION_FAILED
            info.contains(TC_TRANSACTION_CANCELLED) -> ErrorCode.CANCELLED
            else -> ErrorCode.DECLINED_BY_READER
        }
        /* ============ END handle `-01` code ============ */
        else -> ErrorCode.UNKNOWN_ERROR
    }
}
