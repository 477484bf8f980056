/*
 * Defines the Cashup Action requests. A sealed base reads the amount, order ID, payment method and
 * terminal action back out of a JSON map, and Payment and Void build that map. Payment-method
 * routing depends on TRANSACTION_TYPE, which CashupTerminalAction.toEnum maps to an enum entry.
 */
package co.galnoren.terminal.cashup.data

import co.galnoren.terminal.cashup.TerminalCashup
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.TerminalAction
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

sealed class CashupAction(
    data: Map<String, JsonElement> = emptyMap(),
) : Action(data) {
    /**
     * toString on a string primitive keeps its quotes, so they are stripped before parsing; e.g.
     * "\"1500\"" becomes 1500.0, while a missing or non-numeric amount gives 0.0.
     */
    override fun getTransactionAmount(data: Map<String, JsonElement>): Double =
        data[CashupConstant.AMOUNT]?.toString()?.removeSurrounding("\"")?.toDoubleOrNull() ?: 0.0

    override fun getTransactionOrderID(data: Map<String, JsonElement>): String? =
        data[CashupConstant.ORDER_ID]?.jsonPrimitive?.contentOrNull

    /**
     * Only a QRIS terminal action gives QR; an empty or unknown type is mapped to CARD by toEnum
     * and so gives CARD.
     */
    override fun getPaymentMethod(data: Map<String, JsonElement>): String =
        if (getTerminalAction(data) == CashupTerminalAction.QRIS) {
            GenericPaymentMethod.QR
        } else {
            GenericPaymentMethod.CARD
        }.toString()

    /**
     * Compares the raw type against "qris" exactly and case-sensitively, rather than through
     * toEnum, and returns the enum name such as "QR" or "CARD".
     */
    override fun getServicePaymentMethod(data: Map<String, JsonElement>): String =
        (data[CashupConstant.TRANSACTION_TYPE]?.jsonPrimitive?.contentOrNull.let {
            when (it) {
                CashupTerminalAction.QRIS.value -> GenericPaymentMethod.QR
                else -> GenericPaymentMethod.CARD
            }
        } ?: GenericPaymentMethod.CARD).name

    override fun getTerminalAction(data: Map<String, JsonElement>): TerminalAction {
        val transactionType =
            data[CashupConstant.TRANSACTION_TYPE]?.jsonPrimitive?.contentOrNull ?: ""
        return CashupTerminalAction.toEnum(transactionType)
    }

    /**
     * Amount is stored as a string primitive, and a fresh ID from TerminalCashup.createOrderID is
     * used when no paymentRequestID is given; a null orderID becomes a JSON null.
     */
    class Payment(
        orderID: String?,
        amount: Int,
        action: CashupTerminalAction,
        paymentRequestID: String? = null,
    ) : CashupAction(
        mapOf(
            CashupConstant.AMOUNT to JsonPrimitive("$amount"),
            CashupConstant.TRANSACTION_TYPE to JsonPrimitive(action.value),
            CashupConstant.MERCHANT_TRANSACTION_ID to JsonPrimitive(paymentRequestID ?: TerminalCashup.createOrderID()),
            CashupConstant.ORDER_ID to JsonPrimitive(orderID),
        ).toMutableMap()
    )

    /**
     * Its map has only the type and the invoice, so the base getters yield amount 0.0 and order ID
     * null for it.
     */
    internal data class Void(
        val invoiceNo: String,
    ) : CashupAction(
        mapOf(
            CashupConstant.TRANSACTION_TYPE to JsonPrimitive(CashupTerminalAction.VOID.value),
            CashupConstant.INVOICE to JsonPrimitive(invoiceNo),
        ).toMutableMap()
    )
}
