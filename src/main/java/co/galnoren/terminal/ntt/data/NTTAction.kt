/*
 * Builds the field map for each request sent to an NTT terminal and reads fields back out of such
 * maps. Each subtype puts its arguments under the companion's keys and passes the map to Action,
 * and listOfNotNull leaves out null entries. The overridden getters recover amount, order ID,
 * payment method and action from the same keys.
 */
package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.util.toJsonPrimitive
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.format
import kotlinx.datetime.format.FormatStringsInDatetimeFormats
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Formats a [LocalDateTime] to a standard string format: yyyy-MM-dd HH:mm:ss.
 *
 * @param dateTime The [LocalDateTime] instance to be formatted.
 * @return A formatted string representation of the date-time.
 */
@OptIn(FormatStringsInDatetimeFormats::class)
public fun formatDateTime(dateTime: LocalDateTime): String {
    // Output is zero-padded on a 24-hour clock, and fractions of a second are not written.
    return dateTime.format(
        LocalDateTime.Format {
            byUnicodePattern("yyyy-MM-dd HH:mm:ss")
        },
    )
}

sealed class NTTAction(data: Map<String, JsonElement> = emptyMap()) : Action(data) {
    companion object {
        const val AMOUNT = "amount"
        const val TRADE_TYPE = "trade_type"
        const val TRANSACTION_TYPE = "transaction_type"
        const val POS_REF_NO = "pos_ref_no"
        const val INVOICE_NO = "invoice_no"
        const val SERVICE_TYPE = "service_type"
    }

    /**
     * Sent as SALE; a null tradeType or serviceType leaves its key out, and serviceType is written
     * by enum name, such as SCAN.
     */
    data class Sale(val orderID: String, val amount: Double, val tradeType: NTTPaymentMethod? = null, val serviceType: ServiceType?) :
        Payment(orderID, amount, tradeType, serviceType)

    /**
     * Sent as PRECOMP, with invoiceNo naming the earlier transaction to complete.
     */
    data class SaleCompletion(
        val orderID: String,
        val amount: Double,
        val invoiceNo: String,
        val tradeType: NTTPaymentMethod = NTTPaymentMethod.CARD
    ) : NTTAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.PRECOMP.value),
            POS_REF_NO to JsonPrimitive(orderID),
            INVOICE_NO to JsonPrimitive(invoiceNo),
            tradeType.value.toJsonPrimitive(TRADE_TYPE),
        ).toMap()
    )

    /**
     * A null orderID still writes pos_ref_no holding JSON null, because JsonPrimitive of a null
     * string is JsonNull, which listOfNotNull keeps.
     */
    data class Void(val orderID: String?, val invoiceNo: String, val tradeType: NTTPaymentMethod) :
        NTTAction(
            listOfNotNull(
                POS_REF_NO to JsonPrimitive(orderID),
                TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.VOID.value),
                INVOICE_NO to JsonPrimitive(invoiceNo),
                TRADE_TYPE to JsonPrimitive(tradeType.value)
            ).toMap()
        )

    data class PreAuthorization(val orderID: String, val tradeType: NTTPaymentMethod, val amount: Double) :
        NTTAction(
            listOfNotNull(
                AMOUNT to JsonPrimitive(amount),
                TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.PREAUTH.value),
                POS_REF_NO to JsonPrimitive(orderID),
                tradeType.value.toJsonPrimitive(TRADE_TYPE),
            ).toMap()
        ) {
        companion object {
            /**
             * Rebuilds a PREAUTH from a Payment's data: a missing order ID becomes an empty
             * string, an unmatched trade type becomes CARD, and a missing amount becomes 0.0.
             */
            fun fromPayment(payment: Payment): PreAuthorization {
                return PreAuthorization(
                    payment.data[POS_REF_NO]?.jsonPrimitive?.content ?: "",
                    NTTPaymentMethod.toEnum(payment.data[TRADE_TYPE]?.jsonPrimitive?.contentOrNull ?: "")
                        ?: NTTPaymentMethod.CARD,
                    payment.data[AMOUNT]?.jsonPrimitive?.doubleOrNull ?: 0.0
                )
            }
        }
    }

    /**
     * Installments go out as an ordinary SALE with trade type fixed to MULTIIPP.
     */
    data class Installment(val orderID: String, val amount: Double) : NTTAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.SALE.value),
            POS_REF_NO to JsonPrimitive(orderID),
            NTTPaymentMethod.MULTIIPP.value.toJsonPrimitive(TRADE_TYPE)
        ).toMap()
    )

    /**
     * The invoice_no entry is added only when invoiceNo is not null.
     */
    data class CheckStatus(
        val orderID: String,
        val invoiceNo: String?,
        val tradeType: NTTPaymentMethod = NTTPaymentMethod.CARD
    ) : NTTAction(
        listOfNotNull(
            POS_REF_NO to JsonPrimitive(orderID),
            TRANSACTION_TYPE to JsonPrimitive(NTTTransactionType.QUERY.value),
            invoiceNo?.let { INVOICE_NO to JsonPrimitive(invoiceNo) },
            tradeType.value.toJsonPrimitive(TRADE_TYPE)
        ).toMap()
    )

    override fun getTransactionAmount(data: Map<String, JsonElement>): Double {
        // Parses the printed element, so a JSON number like 120.5 parses, but a value stored as a
        // JSON string prints with quotes and gives 0.0.
        return data[AMOUNT]
            ?.toString()
            ?.toDoubleOrNull()
            ?: 0.0
    }

    override fun getTransactionOrderID(data: Map<String, JsonElement>): String? {
        return data[POS_REF_NO]?.jsonPrimitive?.contentOrNull
    }

    /**
     * For example, ALIPAY+ resolves to ALIPAY_PLUS and then to QR; a string no entry matches makes
     * the chain null, which toString turns into the text null.
     */
    override fun getPaymentMethod(data: Map<String, JsonElement>): String {
        return NTTPaymentMethod.toEnum(getServicePaymentMethod(data))
            ?.toPaymentMethod()
            .toString()
    }

    override fun getServicePaymentMethod(data: Map<String, JsonElement>): String {
        return (data[TRADE_TYPE]?.jsonPrimitive?.contentOrNull ?: NTTPaymentMethod.CARD.value)
    }

    /**
     * Matches transaction_type against each wire value, so Payment's literal SALE maps to SALE; a
     * missing or unknown type returns null.
     */
    override fun getTerminalAction(data: Map<String, JsonElement>): TerminalAction? {
        val transactionType = data[TRANSACTION_TYPE]?.jsonPrimitive?.contentOrNull
        return transactionType?.let { type -> NTTTransactionType.entries.find { it.value == type } }
    }

    // Optional trade and service types are left out of the request when absent
    sealed class Payment(
        orderID: String,
        amount: Double,
        tradeType: NTTPaymentMethod?,
        serviceType: ServiceType?
    ) : NTTAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive("SALE"),
            POS_REF_NO to JsonPrimitive(orderID),
            tradeType?.value?.let { it.toJsonPrimitive(TRADE_TYPE) },
            serviceType?.name?.let { it.toJsonPrimitive(SERVICE_TYPE) },
        ).toMap()
    )
}
