package co.galnoren.terminal.core

import kotlinx.serialization.Serializable

/**
 * The Timeout Type (CARD for card payment, QR for QR payment)
 */
@Serializable
public enum class TimeoutType {
    /**
     * Serialized by constant name, so renaming a constant changes the wire value.
     */
    CARD, QR
}
