/*
 * Adds Cashup shortcuts to the shared companions. The two payment methods map to
 * CashupPaymentMethod constants, and cashup builds an anonymous TerminalDevice with the given id
 * and address.
 */
@file:JvmName("CashupPaymentMethodKt")

package co.galnoren.terminal.cashup.data

import co.galnoren.terminal.cashup.TerminalCashup
import co.galnoren.terminal.core.data.PaymentMethod
import co.galnoren.terminal.core.data.TerminalDevice

fun PaymentMethod.Companion.card() = CashupPaymentMethod.CARD

fun PaymentMethod.Companion.qris() = CashupPaymentMethod.QRIS

fun TerminalDevice.Companion.cashup(id: String, ipAddress: String) = object : TerminalDevice() {
    override val id = id
    override val ipAddress = ipAddress
    // The provider name is read once, when this device object is created.
    override val provider = TerminalCashup.terminalProvider.name
}
