/*
 * Passes each ConnectionState it is invoked with straight to the onResult callback, unchanged.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.ConnectionState

class ConnectionStateForwarder(val onResult: (ConnectionState) -> Unit) {
    operator fun invoke(state: ConnectionState) {
        onResult(state)
    }
}
