package co.galnoren.terminal.app

import androidx.compose.runtime.MutableState
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.data.response.VersionStatus

internal suspend fun fetchLatestVersion(
    showUpdateDialogState: MutableState<Boolean>,
    latestVersion: MutableState<LatestVersion?>,
    showUpToDate: Boolean = false,
) {
    latestVersion.value = TerminalApp.versionCheck()
    // These two statuses open the dialog; UP_TO_DATE only when [showUpToDate] (a check the user
    // asked for). A null result leaves it untouched.
    if (latestVersion.value?.status == VersionStatus.UPDATE_AVAILABLE ||
        latestVersion.value?.status == VersionStatus.FORCE_UPDATE ||
        showUpToDate && latestVersion.value?.status == VersionStatus.UP_TO_DATE
    ) {
        showUpdateDialogState.value = true
    }
}
