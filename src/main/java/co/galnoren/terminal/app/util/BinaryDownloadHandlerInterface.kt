/*
 * A contract for a download-and-install whose progress goes to a flow the caller supplies.
 */
package co.galnoren.terminal.app.util

import kotlinx.coroutines.flow.MutableStateFlow

interface BinaryDownloadHandlerInterface {
    suspend fun downloadUrlHandler(
        url: String,
        stateFlow: MutableStateFlow<InstallState>
    ): Boolean
}
