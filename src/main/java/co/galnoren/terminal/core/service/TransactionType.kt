/*
 * Serializable transaction kinds, encoded by kotlinx.serialization under their constant names by
 * default.
 */
package co.galnoren.terminal.core.service

import kotlinx.serialization.Serializable

@Serializable
enum class TransactionType {
    CALLBACK,
    PAYMENT,
    VOID,
}
