package co.galnoren.terminal.ntt

/**
 * ping always dials the first port in this list.
 */
val NTT_PORTS = listOf(8020)

/**
 * NTT Data terminal operations object.
 *
 *
 * Provides singleton access to NTT terminal operations with WebSocket communication.
 * Uses port 8020 for connection and supports THB currency transactions.
 */
object TerminalNTT : BaseTerminalNTT()
