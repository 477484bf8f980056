/*
 * Runs the first command of a batch through the gateway, retrying up to the configured attempt
 * count while the listed terminals are flagged busy. Each attempt waits about a second. The loop
 * stops early once a result carries a status.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.util.XLogger
import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException

/**
 * tids names the terminals whose busy flags this run sets and clears; completer is handed
 * unchanged to every execute call.
 */
class CommandAttemptRunner(
    private val tids: List<String>,
    private val gateway: BaseTerminalGateway,
    private val completer: (ErrorData?) -> Unit
) {

    suspend operator fun invoke(commands: List<Command>) {
        if (commands.isEmpty()) return

        // Marks every terminal busy before any attempt; the success return, the
        // exhausted-attempts path and a cancelled attempt clear these flags.
        tids.forEach { gateway.isRuns[it] = true }
        gateway.serviceStateFlow.value = true

        XLogger.debug("==| Service Execute: $tids $commands")

        // Only the first command is ever attempted; later entries in the list are ignored here.
        var command: Command? = commands.firstOrNull()
        // The first attempt always runs, even when no attempts are configured
        repeat(gateway.operationAttempt.coerceAtLeast(1)) {
            XLogger.debug("==| Attempt Counter: ${it+1}/${gateway.operationAttempt}")
            var result: Result<TerminalResult>? = null
            var error: Exception? = null
            try {
                command?.let {
                    result = gateway.execute(it, false, completer)
                }
                XLogger.debug("==| Result not null: ${result?.data}")
                // The pause also follows the successful attempt, so even a success returns about a
                // second after execute finishes.
                delay(1000)
            } catch (e: CancellationException) {
                tids.forEach { gateway.isRuns[it] = false }
                throw e
            } catch (e: Exception) {
                error = e
            }

            // Null data or a null status counts as a failed attempt, like a thrown exception, and
            // the next attempt starts.
            if (error == null && result?.data?.status != null) {
                XLogger.debug("==| Service Execute: Done")
                tids.forEach { gateway.isRuns[it] = false }
                return
            }

            error?.let {
                XLogger.error(it)
                XLogger.debug("==| Result not null: Error")
                // A thrown failure skips the in-try delay, so this keeps roughly one second
                // between attempts.
                delay(1000)
            }

        }


        XLogger.debug("==| Service Execute: Done")
        tids.forEach { gateway.isRuns[it] = false }
    }
}
