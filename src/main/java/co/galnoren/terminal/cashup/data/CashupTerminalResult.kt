/*
 * Decodes a cashup terminal's JSON response and turns it into the core TerminalResult and
 * ErrorCode types. The additional_param field arrives as a "{key=value, ...}" string; it is parsed
 * lazily into a JsonObject, and toTerminalResult reads order_id from it. A status of "OK" counts
 * as success, and any other value, null included, counts as failure. Extension functions encode
 * either result back to JSON text through the shared prettyJson instance.
 */
package co.galnoren.terminal.cashup.data

import co.galnoren.terminal.cashup.TerminalCashup
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.formatTransactionDateTime
import co.galnoren.terminal.core.util.prettyJson
import co.galnoren.terminal.core.util.toLocalDateTime
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Every field is nullable with a default, so keys missing from the response decode to null.
 * midwareTimestamp accepts either "midware_timestamp" or "timestamp" as its key. The paymentMethod
 * default applies only when the input has no paymentMethod key: it becomes QR when qrPayAppName is
 * present and CARD otherwise.
 */
@Serializable
public data class CashupTerminalResult(
    val status: String? = null,
    val message: String? = null,
    @SerialName("response_code") val responseCode: String? = null,
    @SerialName("approval_code") val approvalCode: String? = null,
    @SerialName("base_amount") val baseAmount: Double? = null,
    @SerialName("tip_amount") val tipAmount: Double? = null,
    @SerialName("invoice_num") val invoiceNum: String? = null,
    @SerialName("batch_num") val batchNum: String? = null,
    val rrn: String? = null,
    @JsonNames("midware_timestamp", "timestamp") val midwareTimestamp: String? = null,
    @SerialName("merchant_trx_id") val merchantTrxId: String? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("device_user") val deviceUser: String? = null,
    @SerialName("additional_param") val additionalParam: String? = null,
    @SerialName("acquirer_name") val acquirerName: String? = null,
    val aid: String? = null,
    @SerialName("application_label") val applicationLabel: String? = null,
    @SerialName("batch_group") val batchGroup: String? = null,
    @SerialName("bin_result") val binResult: String? = null,
    @SerialName("card_expired") val cardExpired: String? = null,
    @SerialName("emv_res_len") val emvResLen: Int? = null,
    @SerialName("entry_mode") val entryMode: String? = null,
    @SerialName("host_date") val hostDate: String? = null,
    @SerialName("host_time") val hostTime: String? = null,
    @SerialName("is_debit_flag") val isDebitFlag: Boolean? = null,
    @SerialName("masked_pan") val maskedPan: String? = null,
    val mid: String? = null,
    val tid: String? = null,
    val tc: String? = null,
    val tsi: String? = null,
    val tvr: String? = null,
    @SerialName("print_receipt_address_line_1") val printReceiptAddressLine1: String? = null,
    @SerialName("print_receipt_address_line_2") val printReceiptAddressLine2: String? = null,
    @SerialName("print_receipt_merchant_name") val printReceiptMerchantName: String? = null,
    @SerialName("merchant_id") val merchantId: String? = null,
    @SerialName("merchant_name") val merchantName: String? = null,
    @SerialName("merchant_address1") val merchantAddress1: String? = null,
    @SerialName("merchant_address2") val merchantAddress2: String? = null,
    @SerialName("issuer_name") val issuerName: String? = null,
    @SerialName("batch_group_id") val batchGroupId: Int? = null,
    @SerialName("batch_group_name") val batchGroupName: String? = null,
    @SerialName("create_at") val createAt: String? = null,
    @SerialName("qr_generated_at") val qrGeneratedAt: String? = null,
    @SerialName("qr_pay_app_id") val qrPayAppId: String? = null,
    @SerialName("qr_pay_app_name") val qrPayAppName: String? = null,
    val paymentMethod: GenericPaymentMethod =
        if (qrPayAppName != null) GenericPaymentMethod.QR else GenericPaymentMethod.CARD,
) {
    // Kept out of serialization, and computed once on first access. It is null when
    // additionalParam is null.
    @Transient
    val additionalParamObject: JsonObject? by lazy {
        additionalParam?.let { parseStringMapToJson(it) }
    }

    // Builds the core result from this response; terminalDevice only supplies terminalId, which
    // stays null when the device is null.
    public fun toTerminalResult(terminalDevice: TerminalDevice?): TerminalResult {
        // The order ID is null when additionalParam is absent or has no order_id entry. Parsed
        // values are always string primitives, so jsonPrimitive finds a primitive here.
        val orderId = additionalParamObject
            ?.get("order_id")
            ?.jsonPrimitive
            ?.contentOrNull

        // The timestamp must be numeric text, because toLong throws on anything else. When it is
        // null, the current time in UTC is used instead.
        val localDateTime = midwareTimestamp
            ?.toLong()
            ?.toLocalDateTime()
            ?: Clock.System.now().toLocalDateTime(TimeZone.UTC)
        val dateTimeStr = localDateTime.formatTransactionDateTime()
        // The currency comes from the globally configured terminal provider. It is attached only
        // when baseAmount exists, so a result never carries a currency without an amount.
        val currency = TerminalCashup.terminalProvider.currency

        return TerminalResult(
            orderId = orderId,
            terminalId = terminalDevice?.id,
            terminalReference = invoiceNum,
            paymentMethod = paymentMethod.name,
            amount = baseAmount,
            currency = if (baseAmount != null) currency else null,
            transactionDate = dateTimeStr,
            status =
                when (status) {
                    "OK" -> Status.SUCCESS
                    else -> Status.FAILED
                },
        )
    }

    // Matches the status rule in toTerminalResult: "OK" gives no error, and any other status, null
    // included, gives TRANSACTION_FAILED.
    public fun toErrorCode(): ErrorCode? =
        when (status) {
            "OK" -> null
            else -> ErrorCode.TRANSACTION_FAILED
        }

    // Parses a "{key=value, key=value}" map string into a JSON object, skipping entries without "=".
    public fun parseStringMapToJson(input: String): JsonObject {
        // For example, "{order_id=A1, note=x=y}" is trimmed to "order_id=A1, note=x=y", splits
        // into "order_id=A1" and "note=x=y", and yields order_id "A1" and note "x=y". The limit of
        // 2 keeps later '=' characters in the value.
        val trimmed = input.trim().removeSurrounding("{", "}")
        return buildJsonObject {
            trimmed.split(", ").forEach { pair ->
                val parts = pair.split("=", limit = 2)
                if (parts.size == 2) {
                    // Keys and values are trimmed, and every value is stored as a JSON string. A
                    // repeated key keeps the last value put.
                    put(parts[0].trim(), JsonPrimitive(parts[1].trim()))
                }
            }
        }
    }
}

/**
 * True only for SUCCESS.
 */
val TerminalResult.isSuccess
    get(): Boolean = status == Status.SUCCESS

fun CashupTerminalResult.toRaw(): String = prettyJson.encodeToString(this)

fun TerminalResult.toRaw(): String = prettyJson.encodeToString(this)
