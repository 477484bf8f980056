/*
 * Dispose handle for the log screen's effect that first stops log listening, then cancels the
 * given job and, after it, the whole scope.
 */
package co.galnoren.terminal.app

import androidx.compose.runtime.DisposableEffectResult
import co.galnoren.terminal.app.data.LogFileManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

class LogScreenDisposable(
    private val job: Job,
    private val scope: CoroutineScope,
) :
    DisposableEffectResult {
    override fun dispose() {
        LogFileManager.stopListenToLog()
        job.cancel()
        scope.cancel()
    }
}
