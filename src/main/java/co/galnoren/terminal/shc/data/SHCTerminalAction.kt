/*
 * Lists the two actions, sale and void, that an SHC terminal can perform.
 */
package co.galnoren.terminal.shc.data

enum class SHCTerminalAction {
    SALE,
    VOID,
}
