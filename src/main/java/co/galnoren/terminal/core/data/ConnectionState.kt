/*
 * Lists the connection states a device link can be in.
 */
package co.galnoren.terminal.core.data

enum class ConnectionState {
    CONNECTED,
    DISCONNECTED,
    UNKNOWN,
    CONNECTING,
    CONNECTING_FAILED,
    UNSUPPORTED,
    UNREACHABLE
}
