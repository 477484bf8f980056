/*
 * Lists the three transports a connection can use.
 */
package co.galnoren.terminal.core.data

enum class ConnectionType {
    USB,
    BLUETOOTH,
    WIFI
}
