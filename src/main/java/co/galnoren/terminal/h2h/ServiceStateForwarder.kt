/*
 * Passes the started flag it is invoked with to onResult unchanged.
 */
package co.galnoren.terminal.h2h

class ServiceStateForwarder(val onResult: (Boolean) -> Unit) {
    operator fun invoke(started: Boolean) {
        onResult(started)
    }
}
