/*
 * Asks the gateway for commands with an empty list and reports the outcome on its error flow: the
 * result's error, null when there is none, or UNKNOWN_ERROR carrying the exception's message.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.util.XLogger
import kotlin.coroutines.cancellation.CancellationException

class InitialCommandFetch(private val gateway: BaseTerminalGateway) {
    suspend operator fun invoke() {
        try {
            // An empty command list sends nothing; only the result's error is used.
            val result = gateway.commands(emptyList())

            if (result.error != null) {
                gateway.errorFlow.tryEmit(result.error)
            } else {
                gateway.errorFlow.tryEmit(null)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine stops it instead of being reported as an
            // unknown error.
            throw e
        } catch (e: Exception) {
            XLogger.error(e)
            gateway.errorFlow.tryEmit(ErrorCode.UNKNOWN_ERROR.toError(e.message))
        }
    }
}
