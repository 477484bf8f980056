package co.galnoren.terminal.core.data.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * @property terminalId id of EDC data
 * @property payload detail of specific transaction
 */
@Serializable
data class TransactionsRequest<T : TransactionsRequestPayload>(
    @SerialName("terminal_id")
    val terminalId: String,
    val payload: T
)
