/*
 * Builds a payment action from an integer amount and order ID, logging the ID when build() is
 * called.
 */
package co.galnoren.terminal.atom.data

import co.galnoren.terminal.atom.TerminalAtom
import co.galnoren.terminal.core.util.XLogger

class PaymentIntentParametersBuilder(
    private val orderID: String,
    private val amount: Int
) {
    constructor(amount: Int) : this(TerminalAtom.createOrderID(), amount)

    /**
     * Starts as SALE and changes only if qr() is called before build().
     */
    private var type: AtomTransactionType = AtomTransactionType.SALE

    fun qr() = apply {
        type = AtomTransactionType.PAYMENT_QR
    }

    fun build(): AtomAction.Payment {
        XLogger.info("Transaction ID: $orderID")
        return AtomAction.Payment(orderID = orderID, amount = amount, action = type)
    }
}
