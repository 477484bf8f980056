/*
 * Serializable body that sends the current version under the JSON key current_version, with the
 * platform.
 */
package co.galnoren.terminal.core.data.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckVersionRequest(
    @SerialName("current_version")
    val currentVersion: String,
    val platform: String,
)
