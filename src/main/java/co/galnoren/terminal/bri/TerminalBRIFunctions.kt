/*
 * Holds a public port list and maps a method string to a sale payment method by testing which
 * service method ids contain that string.
 */
@file:JvmName("TerminalBRIKt")

package co.galnoren.terminal.bri

import co.galnoren.terminal.bri.data.BRIPaymentMethod
import co.galnoren.terminal.bri.data.ServicePaymentMethod

val BRI_PORTS = listOf(6746, 6747)

internal fun String.toSaleMethod(): BRIPaymentMethod {
    // Card ids are tested before QRIS and BRIZZI, so a string contained in both a card id and
    // another id gives INSERT_CARD. Matching ignores case, and ids with a null value never match.
    if (listOf(ServicePaymentMethod.ID_CONTACTLESS, ServicePaymentMethod.ID_INSERT_CARD)
            .any { it.value?.contains(this, ignoreCase = true) == true }
    ) return BRIPaymentMethod.INSERT_CARD
    if (ServicePaymentMethod.ID_QRIS.value?.contains(
            this,
            ignoreCase = true
        ) == true
    ) return BRIPaymentMethod.QRIS
    if (ServicePaymentMethod.ID_BRIZZI.value?.contains(
            this,
            ignoreCase = true
        ) == true
    ) return BRIPaymentMethod.BRIZZI
    return BRIPaymentMethod.NONE
}
