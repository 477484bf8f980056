package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.shc.TerminalSHC

class PaymentIntentParametersBuilder(
    private val orderID: String,
    private val amount: Double,
    private val productCode: SHCPaymentMethod?,
) {
    /***
     * Creates an Order ID and sets it as the Order ID for this payment.
     * No payment method is set.
     *
     * **/
    constructor(amount: Double): this(
        orderID = TerminalSHC.createOrderID(),
        amount = amount,
        productCode = null
    )

    /**
     * Uses the caller's order ID with no payment method.
     */
    constructor(orderID: String, amount: Double): this(
        orderID = orderID,
        amount = amount,
        productCode = null
    )

    /***
     * Creates an Order ID and sets it as the Order ID for this payment.
     *
     * **/
    constructor(amount: Double, productCode: SHCPaymentMethod?): this(
        orderID = TerminalSHC.createOrderID(),
        amount = amount,
        productCode = productCode
    )


    /**
     * The order ID is fixed when the builder is constructed, so every build() on one builder
     * returns actions with the same ID.
     */
    fun build(): SHCAction.Payment {
        XLogger.info("Transaction ID: $orderID")
        return SHCAction.Sale(
            orderID = orderID,
            amount = amount,
            productCode = productCode
        )
    }
}
