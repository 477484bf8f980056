package co.galnoren.terminal.core.exception

import java.util.concurrent.CancellationException

/**
 * Cancels a running action so that it starts again (ActionJob.refresh).
 */
class RetryCancellationException(message: String = "Retry") : CancellationException(message)
