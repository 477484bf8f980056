/*
 * Open, string-valued payment method type that serializes as a plain string; fromValue wraps any
 * string in an anonymous instance.
 */
package co.galnoren.terminal.core.data

import kotlinx.serialization.Serializable

@Serializable(with = PaymentMethodSerializer::class)
interface PaymentMethod {
    val value: String?

    companion object {
        fun fromValue(value: String): PaymentMethod = object : PaymentMethod {
            override val value: String = value
        }
    }
}
