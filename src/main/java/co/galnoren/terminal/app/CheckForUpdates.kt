package co.galnoren.terminal.app

import androidx.compose.runtime.MutableState
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.data.response.VersionStatus

internal suspend fun fetchLatestVersion(
    showUpdateDialogState: MutableState<Boolean>,
    latestVersion: MutableState<LatestVersion?>,
) {
    latestVersion.value = TerminalApp.versionCheck()
    // Only these two statuses open the dialog; a null result or other status leaves it untouched.
    if (latestVersion.value?.status == VersionStatus.UPDATE_AVAILABLE ||
        latestVersion.value?.status == VersionStatus.FORCE_UPDATE
    ) {
        showUpdateDialogState.value = true
    }
}
