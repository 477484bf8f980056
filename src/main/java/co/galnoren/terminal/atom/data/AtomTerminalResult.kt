/*
 * Turns the terminal's JSON reply into the shared TerminalResult and renders results as
 * pretty-printed JSON strings. AtomTerminalResult accepts capitalised or lowercase keys for code,
 * description and response. It sorts the response payload by shape into a transaction detail, a
 * list of settlement details, or plain text. toTerminalResult then takes fields from the detail,
 * or else from the first settlement entry, and derives the status from the numeric code.
 */
package co.galnoren.terminal.atom.data

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.prettyJson
import co.galnoren.terminal.core.util.xenJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Only Status.SUCCESS counts; FAILED and any other status return false.
 */
internal fun TerminalResult.isSuccess(): Boolean {
    return status == Status.SUCCESS
}

internal fun AtomTerminalResult.toRaw(): String {
    return prettyJson.encodeToString(
        AtomTerminalResult.serializer(),
        this
    )
}

/**
 * This overload is chosen by receiver type and uses TerminalResult's own serializer.
 */
internal fun TerminalResult.toRaw(): String {
    return prettyJson.encodeToString(
        TerminalResult.serializer(),
        this
    )
}

/**
 * The defaults of the last three properties are evaluated from responseData when the input omits
 * them. An object fills transactionDetail, an array fills settlementDetails, and a primitive fills
 * responseText. A JSON null is a primitive whose content is null, so all three stay null.
 */
@Serializable
data class AtomTerminalResult(
    @SerialName("appVer") val appVersion: String? = null,
    @SerialName("Code") @JsonNames("Code", "code") val code: String? = null,
    @SerialName("Desc") @JsonNames("Desc", "desc") val description: String? = null,
    @SerialName("merchant_transID") val merchantTransID: String? = null,
    @SerialName("tranxType") val transactionType: String? = null,
    @SerialName("Response") @JsonNames("Response", "response") val responseData: JsonElement? = null,
    // Derived from the shape of the response payload when not given explicitly
    val transactionDetail: TransactionDetail? =
        (responseData as? JsonObject)?.let { xenJson.decodeFromJsonElement<TransactionDetail?>(it) },
    val settlementDetails: List<SettlementDetail>? =
        (responseData as? JsonArray)?.let { xenJson.decodeFromJsonElement<List<SettlementDetail>?>(it) },
    val responseText: String? =
        (responseData as? JsonPrimitive)?.contentOrNull,
) {
    fun toTerminalResult(device: TerminalDevice?): TerminalResult {
        // The list is read lazily, only when the transaction detail lacks a total or a date.
        val firstSettlementDetail by lazy {
            settlementDetails?.firstOrNull()
        }
        // Amount and date come from the transaction detail, falling back to the first settlement
        // entry. Currency is set to "VND" whenever either total string exists, even if it does not
        // parse as a number.
        return TerminalResult(
            orderId = merchantTransID,
            terminalId = device?.id,
            terminalReference = transactionDetail?.invoiceNo,
            paymentMethod = transactionDetail?.cardType,
            amount = (transactionDetail?.totalAmount ?: firstSettlementDetail?.totalAmount)?.toDoubleOrNull(),
            currency = (transactionDetail?.totalAmount ?: firstSettlementDetail?.totalAmount)?.let { "VND" },
            transactionDate = transactionDetail?.transDateTime ?: firstSettlementDetail?.transDateTime,
            status = code?.toIntOrNull()?.let {
                // A code of "200" or "0200" parses to 200 and gives SUCCESS; "404", a missing code
                // or non-numeric text gives FAILED.
                if (it == 200) Status.SUCCESS else Status.FAILED
            } ?: Status.FAILED
        )
    }

    // A missing or non-numeric code is looked up as 0.
    fun toErrorCode(): ErrorCode? = AtomErrorCode.toErrorCode(code?.toIntOrNull() ?: 0)
}
