package co.galnoren.terminal.ntt.data

/**
 * Represents the possible NTT terminal actions.
 */
public enum class NTTTerminalAction {
    /**
     * Only sale and void are listed here. NTTTransactionType carries the wider set.
     */
    SALE,
    VOID,
}
