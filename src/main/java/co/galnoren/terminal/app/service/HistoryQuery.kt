/*
 * Serializable history filter. By default it matches every CommandType entry and only SUCCESS
 * status, with from and to null.
 */
package co.galnoren.terminal.app.service

import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.response.CommandType
import kotlinx.serialization.Serializable

@Serializable
data class HistoryQuery(
    val commands: List<CommandType?> = CommandType.entries,
    val statuses: List<Status> = listOf(Status.SUCCESS),
    val from: String? = null,
    val to: String? = null,
)
