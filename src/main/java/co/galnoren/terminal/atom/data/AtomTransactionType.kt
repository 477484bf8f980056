/*
 * Lists the transaction types sent as the tranxType value, each with its wire string. SALE and
 * PREAUTH carry CARD, the two QR types carry QR, and every other type has no payment method. On
 * every entry the @SerialName equals the value, so the serialized form and toString agree.
 * AtomAction.getTerminalAction matches against that value when it reads a request back.
 */
package co.galnoren.terminal.atom.data

import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.TerminalAction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AtomTransactionType(
    val value: String,
    val paymentMethod: GenericPaymentMethod? = null
) : TerminalAction {
    @SerialName("SALE")
    SALE("SALE", GenericPaymentMethod.CARD),

    @SerialName("KEY_PAYMENT_QR")
    PAYMENT_QR("KEY_PAYMENT_QR", GenericPaymentMethod.QR),

    @SerialName("KEY_CHECK_QR_STATUS")
    CHECK_QR_STATUS("KEY_CHECK_QR_STATUS", GenericPaymentMethod.QR),

    @SerialName("PREAUTH")
    PREAUTH("PREAUTH", GenericPaymentMethod.CARD),

    @SerialName("VOID")
    VOID("VOID"),

    @SerialName("QUERY")
    QUERY("QUERY"),

    @SerialName("PRECOMP")
    PRECOMP("PRECOMP"),

    @SerialName("INITIALIZE")
    INITIALIZE("INITIALIZE"),

    @SerialName("PRNT_LAST_TRANX")
    PRINT_RECEIPT_LAST_TRANSACTION("PRNT_LAST_TRANX"),

    @SerialName("PRNT_TRANX")
    PRINT_RECEIPT("PRNT_TRANX"),

    @SerialName("SETTLE")
    SETTLE("SETTLE");

    /**
     * Returns the wire string rather than the entry name, for example "PRNT_LAST_TRANX" for
     * PRINT_RECEIPT_LAST_TRANSACTION.
     */
    override fun toString(): String {
        return value
    }

    override fun toPaymentMethod(): GenericPaymentMethod? {
        return paymentMethod
    }
}
