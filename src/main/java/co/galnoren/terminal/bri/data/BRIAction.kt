/*
 * Builds the JSON request bodies for BRI terminal commands and reads fields back out of them. Each
 * BRIAction subtype fixes its action name and writes its arguments into the data map it passes to
 * Action. Method entries go through toJsonPrimitive and are left out when the method or its value
 * is null. The overrides at the end read the order id, method, amount and action back from such a
 * map. The amount is read from the element's JSON text, so a numeric 15000 gives 15000.0, while a
 * missing amount or one stored as a JSON string gives 0.0.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.util.toJsonPrimitive
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.offsetAt
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// Utility functions for formatting date
fun formatDateTime(dateTime: LocalDateTime) =
    dateTime.format(LocalDateTime.Format { byUnicodePattern("yyyy-MM-dd HH:mm:ss") })

// A local date-time holds no zone, so the offset is the device zone's at that date-time,
// e.g. "2024-01-02T03:04:05+07:00".
fun formatDateTimeWithTimeZone(dateTime: LocalDateTime) =
    dateTime.format(LocalDateTime.Format { byUnicodePattern("yyyy-MM-dd'T'HH:mm:ss") }) +
        TimeZone.currentSystemDefault().let { it.toOffset(dateTime.toInstant(it)) }

/**
 * Reads the text as wall-clock time in timeZone and returns the same instant as UTC wall-clock
 * time. For example, 10:00:00 at the default +07:00 becomes 03:00:00, and times before 07:00 move
 * back one day.
 */
fun parseDateTime(dateTime: String, timeZone: TimeZone = TimeZone.of("GMT+0700")): LocalDateTime? {
    val format = LocalDateTime.Format { byUnicodePattern("yyyy-MM-dd HH:mm:ss") }
    // Malformed text or a failed conversion returns null instead of throwing.
    return try {
        format.parse(dateTime).toInstant(timeZone)
            .toLocalDateTime(TimeZone.UTC)
    } catch (_: Exception) {
        null
    }
}

/**
 * Puts GMT in front of the offset in force at the instant, for example "GMT+07:00". In zones that
 * change offset, the result depends on the instant.
 */
fun TimeZone.toGmtString(instant: Instant = Clock.System.now()) = "GMT${this.offsetAt(instant)}"
/**
 * Gives the same offset without the prefix; formatDateTimeWithTimeZone appends it to a local
 * timestamp.
 */
fun TimeZone.toOffset(instant: Instant = Clock.System.now()): String = this.offsetAt(instant).toString()

/**
 * The data map is built once from the subclass arguments. The data classes also keep those
 * arguments as properties, so equals and copy work on the arguments.
 */
sealed class BRIAction(data: Map<String, JsonElement> = emptyMap()) : Action(data) {
    companion object {
        // Request data keys
        const val ACTION = "action"
        const val AMOUNT = "amount"
        const val APPROVAL = "approval"
        const val TRACE_NUMBER = "trace_number"

        // keys that can be used in action data
        const val POS_ADDRESS = "pos_address"
        /**
         * Only RefundQris writes this key.
         */
        const val REFERENCE_ID = "reff_id"
        /**
         * CheckStatus writes this key in place of trx_id for QRIS look-ups that have no order id.
         */
        const val REFERENCE_NUMBER = "reference_number"
        const val TRX_ID = "trx_id"
        const val PLAN = "plan"
        /**
         * The key's text is "periode"; Installment writes it.
         */
        const val PERIOD = "periode"
        const val METHOD = "method"
    }

    // Shared body for Sale and Contactless: the amount, the action name, the order id under
    // trx_id, and the method. Passing method = null, or a method whose value is null, leaves out
    // the method key.
    sealed class Payment<T : Number>(
        action: BRITerminalAction,
        orderID: String,
        amount: T,
        method: BRIPaymentMethod? = BRIPaymentMethod.INSERT_CARD
    ) : BRIAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            ACTION to JsonPrimitive(action.value),
            TRX_ID to JsonPrimitive(orderID),
            method?.value?.toJsonPrimitive(METHOD)
        ).toMap()
    )

    // The method defaults to INSERT_CARD, whose value is "purchase".
    data class Sale<T : Number>(
        val orderID: String,
        val amount: T,
        val method: BRIPaymentMethod? = BRIPaymentMethod.INSERT_CARD
    ) : Payment<T>(BRITerminalAction.SALE, orderID, amount, method)

    // Completes a sale with an approval code. Unlike Payment, the body always carries the card
    // method.
    data class SaleCompletion<T : Number>(
        val orderID: String,
        val amount: T,
        val approval: String
    ) : BRIAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            ACTION to JsonPrimitive(BRITerminalAction.SALE_COMPLETION.value),
            TRX_ID to JsonPrimitive(orderID),
            APPROVAL to JsonPrimitive(approval),
            BRIPaymentMethod.INSERT_CARD.value?.toJsonPrimitive(METHOD)
        ).toMap()
    )

    // Voids a transaction by trace number. The method value is written even when it is null, so
    // NONE becomes a JSON null method.
    data class Void(
        val traceNumber: Int,
        val method: BRIPaymentMethod
    ) : BRIAction(
        mapOf(
            ACTION to JsonPrimitive(BRITerminalAction.VOID.value),
            TRACE_NUMBER to JsonPrimitive(traceNumber),
            METHOD to JsonPrimitive(method.value)
        )
    )

    // Only a QRIS method with no order id sends Check Status with reference_number. Every other
    // case, including a null method, sends Check Trx with trx_id. For example,
    // CheckStatus(referenceNumber = "R1", method = QRIS) sends reference_number, but adding an
    // orderID switches the request to trx_id.
    data class CheckStatus(
        val orderID: String? = null,
        val referenceNumber: String? = null,
        val method: BRIPaymentMethod? = null,
        internal val verification: Boolean = true
    ) : BRIAction(
        listOfNotNull(
            ACTION to JsonPrimitive(
                if (method == BRIPaymentMethod.QRIS && orderID == null) {
                    BRITerminalAction.CHECK_STATUS.value
                } else {
                    BRITerminalAction.CHECK_TRX.value
                }
            ),
            if (method == BRIPaymentMethod.QRIS && orderID == null) {
                // A null referenceNumber is still written, as a JSON null, because listOfNotNull
                // drops only entries that are null as a whole.
                REFERENCE_NUMBER to JsonPrimitive(referenceNumber)
            } else {
                // Likewise, a null orderID is written as a JSON null under trx_id.
                TRX_ID to JsonPrimitive(orderID)
            },
            method?.value?.toJsonPrimitive(METHOD),
            "verification" to JsonPrimitive(verification)
        ).toMap()
    ) {
        // Exposes the same verification flag that the body sends, through Action's isNeedVerified.
        override val isNeedVerified get() = verification
    }

    // The body always carries the QRIS method value, with the reference under reff_id.
    data class RefundQris(
        val referenceID: String,
        val method: BRIPaymentMethod = BRIPaymentMethod.QRIS
    ) : BRIAction(
        listOfNotNull(
            ACTION to JsonPrimitive(BRITerminalAction.REFUND_QRIS.value),
            REFERENCE_ID to JsonPrimitive(referenceID),
            BRIPaymentMethod.QRIS.value?.toJsonPrimitive(METHOD)
        ).toMap()
    )

    // Sends the Contactless action but with the INSERT_CARD method value "purchase", not the
    // CONTACTLESS value.
    data class Contactless<T : Number>(
        val orderID: String,
        val amount: T
    ) : Payment<T>(BRITerminalAction.CONTACTLESS, orderID, amount, BRIPaymentMethod.INSERT_CARD)

    // Uses the same body shape as a sale under the Card Verification action, always with the card
    // method.
    data class CardVerification<T : Number>(
        val orderID: String,
        val amount: T
    ) : BRIAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            ACTION to JsonPrimitive(BRITerminalAction.CARD_VERIFICATION.value),
            TRX_ID to JsonPrimitive(orderID),
            BRIPaymentMethod.INSERT_CARD.value?.toJsonPrimitive(METHOD)
        ).toMap()
    ) {
        companion object {
            /**
             * Copies the order id and amount from a payment. The amount comes back as a
             * JsonPrimitive without its number type, so the caller's transform rebuilds T, for
             * example by reading it as an Int. A missing trx_id becomes an empty order id.
             */
            fun <T : Number> fromPayment(
                payment: Payment<T>,
                transform: (jsonPrimitive: JsonPrimitive?) -> T
            ) = CardVerification(
                orderID = payment.data[TRX_ID]?.jsonPrimitive?.content.orEmpty(),
                amount = transform(payment.data[AMOUNT]?.jsonPrimitive)
            )
        }
    }

    // With no method, the settlement request carries only the action.
    data class Settlement(val method: BRIPaymentMethod? = null) : BRIAction(
        listOfNotNull(
            ACTION to JsonPrimitive(BRITerminalAction.SETTLEMENT.value),
            method?.value?.toJsonPrimitive(METHOD)
        ).toMap()
    )

    // Plan and period are passed through as strings without any checks.
    data class Installment<T : Number>(
        val orderID: String,
        val amount: T,
        val plan: String,
        val period: String,
    ) : BRIAction(
        listOfNotNull(
            AMOUNT to JsonPrimitive(amount),
            ACTION to JsonPrimitive(BRITerminalAction.INSTALLMENT.value),
            TRX_ID to JsonPrimitive(orderID),
            PLAN to JsonPrimitive(plan),
            PERIOD to JsonPrimitive(period),
            BRIPaymentMethod.INSERT_CARD.value?.toJsonPrimitive(METHOD)
        ).toMap()
    )

    // As with Void, NONE is written as a JSON null method.
    data class ReprintLast(
        val method: BRIPaymentMethod
    ) : BRIAction(
        mapOf(
            ACTION to JsonPrimitive(BRITerminalAction.REPRINT_LAST.value),
            METHOD to JsonPrimitive(method.value)
        )
    )

    // Reprints by trace number; as with Void, NONE is written as a JSON null method.
    data class ReprintAny(
        val traceNumber: Int,
        val method: BRIPaymentMethod
    ) : BRIAction(
        mapOf(
            ACTION to JsonPrimitive(BRITerminalAction.REPRINT_ANY.value),
            TRACE_NUMBER to JsonPrimitive(traceNumber),
            METHOD to JsonPrimitive(method.value)
        )
    )

    // Extract only order ID from the action data
    override fun getTransactionOrderID(data: Map<String, JsonElement>): String? =
        data[TRX_ID]?.jsonPrimitive?.contentOrNull

    // Extract only payment method from the action data
    override fun getPaymentMethod(data: Map<String, JsonElement>): String =
        data[METHOD]?.jsonPrimitive?.contentOrNull
            ?.let { BRIPaymentMethod.toEnum(it) }
            ?.toPaymentMethod()
            .toString()

    /**
     * Resolve the service payment method from the action data
     * @param data action data
     */
    override fun getServicePaymentMethod(data: Map<String, JsonElement>): String =
        ResponsePaymentMethod.fromRequest(data).value

    // Extract only amount from the action data
    override fun getTransactionAmount(data: Map<String, JsonElement>): Double =
        data[AMOUNT]?.toString()?.toDoubleOrNull() ?: 0.0

    // Extract only terminal action type
    override fun getTerminalAction(data: Map<String, JsonElement>): BRITerminalAction? =
        data[ACTION]?.jsonPrimitive?.contentOrNull?.let { BRITerminalAction.toEnum(it) }
}
