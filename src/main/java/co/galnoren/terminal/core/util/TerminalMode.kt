package co.galnoren.terminal.core.util

/**
 * Mode the terminal runs in.
 *
 * @param[mock] indicates whether the mode runs in mock mode.
 */
enum class TerminalMode(val mock: Boolean = false) {
    /**
     * Neither entry passes an argument, so mock is false for both.
     */
    LIVE,
    INTEGRATION,
}
