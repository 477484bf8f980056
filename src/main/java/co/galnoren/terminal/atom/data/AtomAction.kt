/*
 * Builds the request payloads for an Atom payment terminal and reads fields back from them. Each
 * nested subclass of the sealed AtomAction builds a map of JSON primitives under the companion's
 * keys and hands it to Action's constructor. The overridden getters read the transaction type,
 * amount and order ID back out of such a map. The transaction type string decides both
 * payment-method getters and the terminal action lookup. Payment is the shared open base that Sale
 * extends, and PreAuthorization can be rebuilt from a Payment's map.
 */
package co.galnoren.terminal.atom.data

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.TerminalAction
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import ulid.ULID

/**
 * Fields are zero-padded and the hour uses a 24-hour clock, so a time of 1:05:09 in the afternoon
 * prints as 13:05:09.
 */
fun formatDateTime(dateTime: LocalDateTime): String {
    return dateTime.format(
        LocalDateTime.Format { byUnicodePattern("yyyy-MM-dd HH:mm:ss") }
    )
}

/**
 * The constructor is private, so only the nested subclasses below can extend AtomAction; each one
 * passes its fully built map up to Action.
 */
sealed class AtomAction private constructor(data: Map<String, JsonElement> = emptyMap()) : Action(data) {

    /**
     * These are the wire keys shared by every payload builder and every getter in this class.
     */
    companion object {
        const val TRANSACTION_TYPE = "tranxType"
        const val AMOUNT = "amount"
        const val MERCHANT_TRANSID = "merchant_transID"
        const val NUMBER_OF_COPIES = "numberOfCopies"
        const val INVOICE_NO = "invoiceNo"
    }

    /*** Properties ***/

    // Transaction amount for the current ongoing transaction.
    // The amount may be stored as a string or as a number, so the primitive's content is parsed.
    override fun getTransactionAmount(data: Map<String, JsonElement>): Double {
        // A string "150000" and a number 150000 both give 150000.0. A missing key, a JSON null
        // (whose content is "null") or non-numeric text all fall back to 0.0.
        return (data[AMOUNT] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0
    }

    // Unenforced order ID of the transaction
    override fun getTransactionOrderID(data: Map<String, JsonElement>): String? {
        // contentOrNull turns a JSON null into a Kotlin null instead of the text "null".
        return data[MERCHANT_TRANSID]?.jsonPrimitive?.contentOrNull
    }

    override fun getPaymentMethod(data: Map<String, JsonElement>): String {
        // Only PAYMENT_QR maps to QR; every other type, including an unknown or missing one
        // (null), is reported as CARD.
        return (if (getTerminalAction(data) == AtomTransactionType.PAYMENT_QR) GenericPaymentMethod.QR else GenericPaymentMethod.CARD).toString()
    }

    override fun getServicePaymentMethod(data: Map<String, JsonElement>): String {
        // This reaches the same QR-or-card decision as getPaymentMethod, but by matching the raw
        // type string instead of the resolved enum, and it returns the enum's name.
        return when (data[TRANSACTION_TYPE]?.jsonPrimitive?.contentOrNull) {
            AtomTransactionType.PAYMENT_QR.value -> GenericPaymentMethod.QR
            else -> GenericPaymentMethod.CARD
        }.name
    }

    /**
     * Scans the AtomTransactionType entries for one whose wire value equals the stored string; an
     * unknown or absent type yields null.
     */
    override fun getTerminalAction(data: Map<String, JsonElement>): TerminalAction? {
        return data[TRANSACTION_TYPE]?.jsonPrimitive?.contentOrNull?.let { type ->
            AtomTransactionType.entries.firstOrNull { it.value == type }
        }
    }

    /*** Sale ***/

    data class Sale(
        val orderID: String,
        val amount: Int
    ): Payment(
        orderID,
        amount,
        AtomTransactionType.SALE
    )

    /**
     * Sends the PRECOMP type with the invoice number. The amount is a numeric JSON value here,
     * whereas Payment sends it as a string.
     */
    data class SaleCompletion(
        val orderID: String,
        val amount: Double,
        val invoiceNo: String
    ): AtomAction(
        data = (listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(AtomTransactionType.PRECOMP.value),
            MERCHANT_TRANSID to JsonPrimitive(orderID),
            INVOICE_NO to JsonPrimitive(invoiceNo)
        )).toMap()
    )

    /*** Pre-Auth ***/

    data class PreAuthorization(
        val orderID: String,
        val amount: Int
    ): AtomAction(
        data = (listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(AtomTransactionType.PREAUTH.value),
            MERCHANT_TRANSID to JsonPrimitive(orderID)
        )).toMap()
    ) {
        companion object {
            /**
             * Reads the order ID and amount from the Payment's map; a missing order ID becomes ""
             * and a missing or unreadable amount becomes 0.
             */
            internal fun fromPayment(payment: Payment): PreAuthorization {
                return PreAuthorization(
                    payment.data[MERCHANT_TRANSID]?.jsonPrimitive?.content ?: "",
                    payment.data[AMOUNT]?.jsonPrimitive?.intOrNull ?: 0
                )
            }
        }
    }

    /*** Payment ***/

    open class Payment(
        orderID: String,
        amount: Int,
        action: AtomTransactionType
    ) : AtomAction(
        data = (listOfNotNull(
            AMOUNT to JsonPrimitive(amount.toString()),
            TRANSACTION_TYPE to JsonPrimitive(action.value),
            MERCHANT_TRANSID to JsonPrimitive(orderID),
            NUMBER_OF_COPIES to JsonPrimitive(0)
        )).toMap()
    )

    /**
     * A QR method asks for CHECK_QR_STATUS and any other method asks for QUERY. A null invoiceNo
     * yields a null pair, which listOfNotNull drops, so the key is left out.
     */
    data class CheckStatus(
        val orderID: String,
        val method: GenericPaymentMethod,
        val invoiceNo: String?
    ) : AtomAction(
        data = (listOfNotNull(
            MERCHANT_TRANSID to JsonPrimitive(orderID),
            TRANSACTION_TYPE to JsonPrimitive(if(method == GenericPaymentMethod.QR) AtomTransactionType.CHECK_QR_STATUS.value else AtomTransactionType.QUERY.value),
            invoiceNo?.let { INVOICE_NO to JsonPrimitive(it) },
        )).toMap()
    )

    /*** Installments ***/

    data class Installment(
        val orderID: String,
        val amount: Double
    ) : AtomAction(
        data = (listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(AtomTransactionType.SALE.value),
            MERCHANT_TRANSID to JsonPrimitive(orderID)
        )).toMap()
    )

    /*** Common ***/

    data class Initialize(
        val orderID: String? = ULID.nextULID().toString()
    ) : AtomAction(
        data = (listOfNotNull(
            MERCHANT_TRANSID to JsonPrimitive(orderID),
            TRANSACTION_TYPE to JsonPrimitive(AtomTransactionType.INITIALIZE.value)
        )).toMap()
    )

    /**
     * Without an invoice number the terminal is asked to reprint the last transaction; with one,
     * that specific receipt is printed. Null order IDs and invoice numbers are left out of the
     * map.
     */
    data class PrintReceipt(
        val orderID: String?,
        val invoiceNo: String?
    ) : AtomAction(
        data = (listOfNotNull(
            orderID?.let { MERCHANT_TRANSID to JsonPrimitive(orderID)},
            TRANSACTION_TYPE to JsonPrimitive(if(invoiceNo == null) AtomTransactionType.PRINT_RECEIPT_LAST_TRANSACTION.value else AtomTransactionType.PRINT_RECEIPT.value),
            invoiceNo?.let { INVOICE_NO to JsonPrimitive(invoiceNo)}
        )).toMap()
    )

    /**
     * A null orderID is not dropped: JsonPrimitive(null) yields JsonNull, so the key is still sent
     * with a null value.
     */
    data class Settlement(
        val orderID: String?
    ) : AtomAction(
        data = (listOfNotNull(
            MERCHANT_TRANSID to JsonPrimitive(orderID),
            TRANSACTION_TYPE to JsonPrimitive(AtomTransactionType.SETTLE.value)
        )).toMap()
    )

    /**
     * The invoice number is required to pick the transaction to void, while a null orderID is sent
     * as a JSON null.
     */
    data class Void(
        val orderID: String?,
        val invoiceNo: String
    ) : AtomAction(
        data = (listOfNotNull(
            MERCHANT_TRANSID to JsonPrimitive(orderID),
            TRANSACTION_TYPE to JsonPrimitive(AtomTransactionType.VOID.value),
            INVOICE_NO to JsonPrimitive(invoiceNo),
        )).toMap()
    )
}
