/*
 * Cancels the job held in the shared reference when the disposable effect is disposed; a null
 * reference does nothing.
 */
package co.galnoren.terminal.app

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class JobCancelOnDispose(private val jobRef: Ref.ObjectRef<Job?>) : DisposableEffectResult {
    override fun dispose() {
        jobRef.element?.cancel()
    }
}
