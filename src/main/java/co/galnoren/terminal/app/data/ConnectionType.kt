package co.galnoren.terminal.app.data

/**
 * ConnectionType is an enum that indicates the kind of connection mode you want to establish the communication channel.
 */
enum class ConnectionType {
  /**
   * Same constants as ConnectionMode, but no wire value and no serializer.
   */
  HOST_TO_HOST,

  CLIENT_TO_CLIENT
}
