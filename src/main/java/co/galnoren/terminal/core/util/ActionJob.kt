/*
 * Runs block on the IO dispatcher from the moment an ActionJob is built, logging its exceptions,
 * and fires callbacks around it. cancel and job completion each launch their callbacks in new IO
 * coroutines, so their relative order is not fixed; refresh relaunches the block through execute.
 */
package co.galnoren.terminal.core.util

import co.galnoren.terminal.core.exception.RetryCancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

data class ActionJob(
    val onCancel: suspend () -> Unit = {},
    val onCompleted: suspend () -> Unit = {},
    val onTimeout: suspend () -> Unit = {},
    val onRefresh: suspend () -> Boolean? = { true },
    private val cancelable: Boolean = true,
    val block: suspend ActionJob.() -> Unit = {},
) {
    internal var isVerified = false
    // Started at construction, so copy() of this data class also starts a new run of block.
    private var job: Job? = execute()

    private fun execute() =
        CoroutineScope(Dispatchers.IO).launch {
            try {
                this@ActionJob.block()
            } catch (e: Exception) {
                XLogger.error(e)
            }
        }.also {
            job = it
            // A retry cancellation skips onCompleted; refresh calls it itself
            it.invokeOnCompletion { e ->
                if (e !is RetryCancellationException) {
                    CoroutineScope(Dispatchers.IO).launch { this@ActionJob.onCompleted() }
                }
            }
        }

    fun cancel() {
        if (this.cancelable) {
            // Cancelling and clearing job happen asynchronously, so isActive may still return true
            // right after cancel returns.
            CoroutineScope(Dispatchers.IO).launch {
                job?.cancel()
                job = null
            }
            CoroutineScope(Dispatchers.IO).launch { this@ActionJob.onCancel() }
        }
    }

    fun isActive(): Boolean = job?.isActive ?: false

    fun refresh() {
        CoroutineScope(Dispatchers.IO).launch {
            // Null aborts the refresh; true retries via RetryCancellationException, false ends the
            // job through cancel(), which calls onCancel and, through the job, onCompleted.
            val retry = onRefresh() ?: return@launch
            if (!retry) return@launch cancel()
            onCancel()
            job?.cancel(RetryCancellationException())
            onCompleted()
            // The old job is not awaited, so its block may still be finishing when the new run
            // starts.
            execute()
        }
    }
}
