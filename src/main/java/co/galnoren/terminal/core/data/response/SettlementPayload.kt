/*
 * Carries settlement command data as a CommandPayload.
 */
package co.galnoren.terminal.core.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding accepts transactionId or the alternate name transaction_id, but encoding writes
 * transactionId, unlike the other snake_case keys.
 */
@Serializable
public data class SettlementPayload(
    @JsonNames("transaction_id")
    public val transactionId: String? = null,
    @SerialName("payment_method")
    public val paymentMethod: String? = null,
    @SerialName("attempts")
    override val attempts: Int? = null,
) : CommandPayload
