package co.galnoren.terminal.app.data

/**
 * A request the gateway sends to a terminal session.
 */
interface BaseRequest
