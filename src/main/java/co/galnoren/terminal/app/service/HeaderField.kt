/*
 * Groups four header name strings as compile-time constants.
 */
package co.galnoren.terminal.app.service

object HeaderField {
    const val API_KEY = "X-API-KEY"
    const val PRETTY_PRINT = "pretty-print"
    const val provider = "provider"
    const val SIMULATION = "simulation"
}
