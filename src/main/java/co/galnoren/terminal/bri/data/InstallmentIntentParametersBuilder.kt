/*
 * Holds installment parameters and turns them into a BRIAction.Installment, logging the order ID
 * on each build.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.core.util.XLogger

class InstallmentIntentParametersBuilder<T : Number>(
    private val orderID: String,
    private val plan: String,
    private val period: String,
    private val amount: T,
) {
    /**
     * Draws a fresh order ID from TerminalBRI.createOrderID for each builder; repeated build calls
     * reuse that ID.
     */
    constructor(plan: String, period: String, amount: T) : this(
        orderID = TerminalBRI.createOrderID(),
        plan = plan,
        period = period,
        amount = amount
    )

    fun build(): BRIAction.Installment<T> {
        XLogger.info("Transaction ID: $orderID")
        return BRIAction.Installment(
            orderID = orderID,
            amount = amount,
            plan = plan,
            period = period,
        )
    }
}
