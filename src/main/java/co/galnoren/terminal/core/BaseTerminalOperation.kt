package co.galnoren.terminal.core

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.util.ActionJob

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonElement

/**
 * Operations always talk to TerminalApp's AppTerminal, so TerminalApp should be initialized before
 * they are used.
 */
public abstract class BaseTerminalOperation {
    /**
     * Captured when the operation is constructed, so every operation shares TerminalApp's
     * AppTerminal.
     */
    private val terminal = TerminalApp.terminal

    protected abstract suspend fun doAction(
        actionJob: ActionJob,
        payload: Action,
        device: TerminalDevice?,
        orderId: String? = null,
        paymentRequestId: String?,
        isSimulation: Boolean = false,
        isSynchronize: Boolean = true,
    ): Result<TerminalResult>

    public suspend fun commands(tids: List<String>): Result<List<Command>> {
        // Without a client key no request is made, and an empty command list is returned as
        // success.
        if (TerminalApp.clientKey.isBlank()) return Result.Success(emptyList())
        return terminal.networkService.commands(tids)
    }

    /**
     * Listen to the results of all ongoing actions, be it payment or settlement.
     * @param scope The scope where the observation is taking place.
     * @param onResult - The function to be called with the payload of the results.
     * @return A Job instance representing the background operation that will notify the closure of each ongoing action / command status.
     */
    public fun observePayload(
        scope: CoroutineScope,
        onResult: (Map<String, JsonElement>?) -> Unit,
    ): Job = terminal.observePayload(scope, onResult)
}
