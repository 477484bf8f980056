/*
 * Abstract base for a serializable action built around a JSON field map. Subclasses decide how
 * amount, order ID, payment methods and terminal action are read from that map, and the public
 * properties forward to those readers.
 */
package co.galnoren.terminal.core.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
public abstract class Action(
    public val data: Map<String, JsonElement> = emptyMap(),
) {
    /**
     * Computed on every access by calling the subclass reader on data; nothing is cached.
     */
    public val transactionAmount: Double
        get() = getTransactionAmount(data)

    public val transactionOrderID: String?
        get() = getTransactionOrderID(data)

    public val paymentMethod: String?
        get() = getPaymentMethod(data)

    public val servicePaymentMethod: String
        get() = getServicePaymentMethod(data)

    public val terminalAction: TerminalAction?
        get() = getTerminalAction(data)

    /**
     * Defaults to true; subclasses may override it.
     */
    public open val isNeedVerified: Boolean = true

    public abstract fun getTransactionAmount(data: Map<String, JsonElement>): Double

    public abstract fun getTransactionOrderID(data: Map<String, JsonElement>): String?

    public abstract fun getPaymentMethod(data: Map<String, JsonElement>): String?

    public abstract fun getServicePaymentMethod(data: Map<String, JsonElement>): String

    public abstract fun getTerminalAction(data: Map<String, JsonElement>): TerminalAction?
}
