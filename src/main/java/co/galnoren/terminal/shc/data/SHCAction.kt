/*
 * Builds the key-value payloads sent to the terminal for each kind of SHC action, and reads fields
 * back out of such payloads. Each subclass fixes its TransactionType and fills the map once in its
 * constructor, then passes it to Action. The getter overrides take a map as a parameter rather
 * than reading this instance, so they can parse any payload that uses these keys. Payment,
 * PreAuthorization and Installment all write the amount, type and PosReference keys, which lets
 * PreAuthorization.fromPayment rebuild itself from a Payment's map.
 */
package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.util.toJsonPrimitive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The constants are the payload keys, and every builder and getter below must use the same
 * strings.
 */
sealed class SHCAction(data: Map<String, JsonElement> = emptyMap()) : Action(data) {
    companion object {
        const val AMOUNT = "TransactionAmount"
        const val TRANSACTION_TYPE = "TransactionType"
        const val POS_REF_NO = "PosReference"
        const val PRODUCT_CODE = "ProductCode"
        const val TRANSACTION_INVOICE = "TransactionInvoice"
        const val TRANSACTION_REF_ID = "TransactionRefId"
        const val TRANSACTION_RRN = "TransactionRRN"
        const val TRANSACTION_APPROVAL_CODE = "TransactionApprovalCode"
    }

    override fun getTransactionAmount(data: Map<String, JsonElement>): Double {
        // toString renders the element as JSON text. A number primitive such as 12.5 therefore
        // parses to 12.5, while a quoted string primitive, a missing key or any other text gives
        // 0.0.
        return data[AMOUNT]?.toString()?.toDoubleOrNull() ?: 0.0
    }

    override fun getTransactionOrderID(data: Map<String, JsonElement>): String? {
        return data[POS_REF_NO]?.jsonPrimitive?.contentOrNull
    }

    /**
     * Without a product code (a card sale, or a method filtered() leaves out) the method is the
     * transaction type's own, so a card sale is CARD.
     */
    override fun getPaymentMethod(data: Map<String, JsonElement>): String {
        // A product code is mapped through SHCPaymentMethod.toEnum, and the type lookup applies
        // only when that yields null. If both yield null, the safe call leaves null and toString
        // returns the text "null".
        return (data[PRODUCT_CODE]?.jsonPrimitive?.contentOrNull?.let {
            SHCPaymentMethod.toEnum(it)
        } ?: (getTerminalAction(data) as? SHCTransactionType)?.type)?.toPaymentMethod().toString()
    }

    override fun getServicePaymentMethod(data: Map<String, JsonElement>): String {
        return data[PRODUCT_CODE]?.jsonPrimitive?.contentOrNull ?: ""
    }

    override fun getTerminalAction(data: Map<String, JsonElement>): TerminalAction? {
        // Matches on the wire value, and the first matching entry wins. An absent or unknown type
        // gives null.
        return data[TRANSACTION_TYPE]?.jsonPrimitive?.contentOrNull?.let { type ->
            SHCTransactionType.entries.find { it.value == type }
        }
    }

    class CancelSession : SHCAction(
        mapOf(
            TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.TERMINATE_SESSION.value)
        )
    ) {
        override val isNeedVerified: Boolean
            get() = false
    }

    /**
     * The transaction type comes from the product code via toTransactionSaleType, and is SALE when
     * there is no product code. listOfNotNull drops the product code entry when productCode, its
     * filtered() result or that result's value is null, so the map then holds only three keys.
     */
    sealed class Payment(
        orderID: String,
        amount: Double,
        productCode: SHCPaymentMethod?
    ) : SHCAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive((productCode?.toTransactionSaleType() ?: SHCTransactionType.SALE).value),
            POS_REF_NO to JsonPrimitive(orderID),
            productCode?.filtered()?.value?.toJsonPrimitive(PRODUCT_CODE)
        ).toMap()
    )

    data class Sale(
        val orderID: String,
        val amount: Double,
        val productCode: SHCPaymentMethod? = null
    ) : Payment(orderID, amount, productCode)

    data class PreAuthorization(
        val orderID: String,
        val amount: Double
    ) : SHCAction(
        mapOf(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.PRE_AUTHORIZATION.value),
            POS_REF_NO to JsonPrimitive(orderID)
        )
    ) {
        companion object {
            fun fromPayment(payment: Payment): PreAuthorization {
                // Reads back the keys Payment wrote. A missing order ID becomes an empty string,
                // and a missing or non-numeric amount becomes 0.0.
                return PreAuthorization(
                    payment.data[POS_REF_NO]?.jsonPrimitive?.content ?: "",
                    payment.data[AMOUNT]?.jsonPrimitive?.doubleOrNull ?: 0.0
                )
            }
        }
    }

    data class Installment(
        val orderID: String,
        val amount: Double
    ) : SHCAction(
        mapOf(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.EPP_SALE.value),
            POS_REF_NO to JsonPrimitive(orderID)
        )
    )

    data class Void(val invoiceNo: String, val transactionType: SHCTransactionType) : SHCAction(
        mapOf(
            TRANSACTION_TYPE to JsonPrimitive(transactionType.value),
            // E-wallet transactions are referenced by ref ID instead of invoice number
            if (transactionType in listOf(
                    SHCTransactionType.E_WALLET_VOID,
                    SHCTransactionType.E_WALLET_SALE
                )
            ) {
                TRANSACTION_REF_ID to JsonPrimitive(invoiceNo)
            } else {
                TRANSACTION_INVOICE to JsonPrimitive(invoiceNo)
            }
        )
    )

    class Settlement :
        SHCAction(mapOf(TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.SETTLEMENT.value)))

    class SettlementEWallet :
        SHCAction(mapOf(TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.E_WALLET_SETTLEMENT.value)))

    data class SaleCompletion(
        val orderID: String,
        val amount: Double,
        val invoiceNo: String,
        val rrn: String,
        val approvalCode: String
    ) : SHCAction(
        mapOf(
            AMOUNT to JsonPrimitive(amount),
            TRANSACTION_TYPE to JsonPrimitive(SHCTransactionType.SALE_COMPLETE.value),
            POS_REF_NO to JsonPrimitive(orderID),
            TRANSACTION_INVOICE to JsonPrimitive(invoiceNo),
            TRANSACTION_RRN to JsonPrimitive(rrn),
            TRANSACTION_APPROVAL_CODE to JsonPrimitive(approvalCode)
        )
    )
}
