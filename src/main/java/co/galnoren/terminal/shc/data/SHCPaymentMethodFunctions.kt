/*
 * Exposes shorthand accessors for the SHC payment methods and a factory for SHC terminal devices,
 * with the JVM class name set so Java callers see SHCPaymentMethodKt.
 */
@file:JvmName("SHCPaymentMethodKt")

package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.data.PaymentMethod
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.shc.TerminalSHC

/**
 * Each accessor ignores its PaymentMethod receiver and returns a fixed SHCPaymentMethod entry.
 */
fun PaymentMethod.card() = SHCPaymentMethod.CARD
fun PaymentMethod.ewallet() = SHCPaymentMethod.EWALLET

fun PaymentMethod.qrAlipayPlus() = SHCPaymentMethod.QR_ALIPAYPLUS
fun PaymentMethod.qrBoost() = SHCPaymentMethod.QR_BOOST
fun PaymentMethod.qrDuitNow() = SHCPaymentMethod.QR_DUITNOW
fun PaymentMethod.qrFavePay() = SHCPaymentMethod.QR_FAVE_PAY
fun PaymentMethod.qrGrabPay() = SHCPaymentMethod.QR_GRAB_PAY
fun PaymentMethod.qrMcash() = SHCPaymentMethod.QR_MCASH
fun PaymentMethod.qrNetsPay() = SHCPaymentMethod.QR_NETS_PAY
fun PaymentMethod.qrRedPay() = SHCPaymentMethod.QR_RED_PAY
fun PaymentMethod.qrUnionPay() = SHCPaymentMethod.QR_UNION_PAY

/**
 * Both aliases return CARD, so they compare equal to it in every when branch and list check.
 */
val SHCPaymentMethod.Companion.CARD_PRE_AUTH get() = SHCPaymentMethod.CARD
val SHCPaymentMethod.Companion.CARD_SALE_COMPLETE get() = SHCPaymentMethod.CARD

fun TerminalDevice.Companion.shc(
    id: String,
    ipAddress: String,
) = object : TerminalDevice() {
    override val id = id
    override val ipAddress = ipAddress
    // The provider name is taken from TerminalSHC.terminalProvider.
    override val provider = TerminalSHC.terminalProvider.name
}
