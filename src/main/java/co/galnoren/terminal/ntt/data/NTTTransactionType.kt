/*
 * Lists the transaction_type strings an NTT request carries; each constant's name equals its
 * value, so name-based serialization and toString give the same wire string.
 */
package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.TerminalAction

import kotlinx.serialization.Serializable

/**
 * Represents the transaction types supported by NTT.
 */
@Serializable
public enum class NTTTransactionType(public val value: String) : TerminalAction {
    SALE("SALE"),
    PREAUTH("PREAUTH"),
    VOID("VOID"),
    QUERY("QUERY"),
    PRECOMP("PRECOMP"),
    ;

    override fun toString(): String {
        return value
    }
}
