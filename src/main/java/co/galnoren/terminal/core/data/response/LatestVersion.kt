/*
 * Serializable version record mapping snake_case keys to properties; absent keys decode to
 * UP_TO_DATE status and null strings.
 */
package co.galnoren.terminal.core.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LatestVersion(
    val status: VersionStatus = VersionStatus.UP_TO_DATE,
    @SerialName("latest_version") val latestVersion: String? = null,
    @SerialName("download_url") val downloadUrl: String? = null,
    @SerialName("release_notes") val releaseNotes: String? = null
)
