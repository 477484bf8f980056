/*
 * Builds an installment action from an order ID and amount; the one-argument constructor takes its
 * order ID from TerminalSHC, and build logs that ID before returning.
 */
package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.shc.TerminalSHC

class InstallmentIntentParametersBuilder(
    private val orderID: String,
    private val amount: Double
) {
    constructor(amount: Double) : this(
        orderID = TerminalSHC.createOrderID(),
        amount = amount
    )

    fun build(): SHCAction.Installment {
        XLogger.info("Transaction ID: $orderID")

        return SHCAction.Installment(
            orderID = orderID,
            amount = amount
        )
    }
}
