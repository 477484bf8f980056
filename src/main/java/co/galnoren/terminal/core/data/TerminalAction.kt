package co.galnoren.terminal.core.data

/**
 * An action a terminal runs. toString() is the value stored with each transaction and sent on the
 * wire.
 */
interface TerminalAction {
    fun toPaymentMethod(): GenericPaymentMethod? = null
}
