/*
 * Builds a payment action from an amount and a method that defaults to contactless, with
 * @JvmOverloads giving Java callers the shorter constructors.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.core.util.XLogger

class PaymentIntentParametersBuilder<T : Number> @JvmOverloads constructor(
    private val orderID: String,
    private val amount: T,
    private val method: BRIPaymentMethod = BRIPaymentMethod.CONTACTLESS
) {
    /**
     * The order ID comes from TerminalBRI.createOrderID when none is given.
     */
    @JvmOverloads
    constructor(amount: T, method: BRIPaymentMethod = BRIPaymentMethod.CONTACTLESS) : this(
        orderID = TerminalBRI.createOrderID(),
        amount = amount,
        method = method
    )

    fun build(): BRIAction.Payment<T> {
        XLogger.info("Transaction ID: $orderID")
        // Contactless becomes BRIAction.Contactless, which carries no method; every other method
        // goes into BRIAction.Sale with the method kept.
        return if (method == BRIPaymentMethod.CONTACTLESS) {
            BRIAction.Contactless(
                orderID = orderID,
                amount = amount
            )
        } else {
            BRIAction.Sale(
                orderID = orderID,
                amount = amount,
                method = method
            )
        }
    }
}
