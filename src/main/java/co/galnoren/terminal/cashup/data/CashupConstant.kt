/*
 * Key names shared by Cashup request maps and intent extras.
 */
package co.galnoren.terminal.cashup.data

object CashupConstant {
    const val TRANSACTION_TYPE = "transaction_type"
    const val AMOUNT = "amount"
    const val INVOICE = "invoice"
    const val MERCHANT_TRANSACTION_ID = "merchant_trx_id"
    const val ORDER_ID = "order_id"
}
