/*
 * Declares a contract exposing a nullable attempts count to implementing types.
 */
package co.galnoren.terminal.core.data.response

interface CommandPayload {
    val attempts: Int?
}
