/*
 * Builds an installment action from an amount and order ID, logging the ID when build() is called.
 */
package co.galnoren.terminal.atom.data

import co.galnoren.terminal.atom.TerminalAtom
import co.galnoren.terminal.core.util.XLogger

class InstallmentIntentParametersBuilder(
    private val orderID: String,
    private val amount: Double
) {
    /**
     * Generates a new order ID through TerminalAtom.createOrderID().
     */
    constructor(amount: Double) : this(TerminalAtom.createOrderID(), amount)

    fun build(): AtomAction.Installment {
        XLogger.info("Transaction ID: $orderID")
        return AtomAction.Installment(orderID, amount)
    }
}
