/*
 * Defines three indicator states, declared as UNREACHABLE, IDLE, ACTIVE.
 */
package co.galnoren.terminal.app

enum class IndicatorState {
    UNREACHABLE,
    IDLE,
    ACTIVE,
}
