/*
 * Assembles a CashupAction.Payment from an amount and an optional order ID, with the action set to
 * CARD unless qr() switches it to QRIS. qr() returns the same builder so it can be chained before
 * build().
 */
package co.galnoren.terminal.cashup.data

import co.galnoren.terminal.core.util.XLogger

class PaymentIntentParametersBuilder {

    private val orderID: String?
    private val amount: Int
    private var type: CashupTerminalAction = CashupTerminalAction.CARD

    /**
     * Without an order ID the payment carries a null orderID, and build logs it as null.
     */
    constructor(amount: Int) {
        orderID = null
        this.amount = amount
    }

    constructor(orderID: String, amount: Int) {
        this.orderID = orderID
        this.amount = amount
    }


    fun qr(): PaymentIntentParametersBuilder {
        type = CashupTerminalAction.QRIS
        return this
    }


    fun build(): CashupAction.Payment {
        XLogger.info("Transaction ID: $orderID")
        return CashupAction.Payment(orderID = orderID, amount = amount, action = type)
    }
}
