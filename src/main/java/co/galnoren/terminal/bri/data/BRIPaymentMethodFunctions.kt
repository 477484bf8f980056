/*
 * Adds shortcuts that return fixed BRI payment methods, and a factory for BRI terminal devices.
 */
@file:JvmName("BRIPaymentMethodKt")

package co.galnoren.terminal.bri.data

import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.core.data.PaymentMethod
import co.galnoren.terminal.core.data.TerminalDevice

/**
 * The receiver is ignored; each shortcut returns the same constant whatever PaymentMethod it is
 * called on.
 */
fun PaymentMethod.qris() = BRIPaymentMethod.QRIS
fun PaymentMethod.brizzi() = BRIPaymentMethod.BRIZZI
fun PaymentMethod.insertCard() = BRIPaymentMethod.INSERT_CARD
fun PaymentMethod.contactless() = BRIPaymentMethod.CONTACTLESS

/**
 * The provider name is read from TerminalBRI when the device object is created.
 */
fun TerminalDevice.Companion.bri(
    id: String,
    ipAddress: String,
): TerminalDevice = object : TerminalDevice() {
    override val id = id
    override val ipAddress = ipAddress
    override val provider = TerminalBRI.terminalProvider.name
}
