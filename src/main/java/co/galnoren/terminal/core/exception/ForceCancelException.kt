/*
 * Marks a forced cancel as a CancellationException, which coroutines treat as normal cancellation.
 */
package co.galnoren.terminal.core.exception

import java.util.concurrent.CancellationException

class ForceCancelException(message: String = "Force Cancel") : CancellationException(message)
