/*
 * Serializable fixed set of payment method kinds: card, QR or BRIZZI.
 */
package co.galnoren.terminal.core.data

import kotlinx.serialization.Serializable

@Serializable
public enum class GenericPaymentMethod {
    CARD,
    QR,
    BRIZZI
}
