/*
 * Carries refund command data as a CommandPayload, mapped from snake_case JSON keys.
 */
package co.galnoren.terminal.core.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a missing key decodes as null instead of failing.
 */
@Serializable
public data class RefundPayload(
    @SerialName("transaction_id")
    public val transactionId: String? = null,
    @SerialName("payment_method")
    public val paymentMethod: String? = null,
    @SerialName("request_amount")
    public val requestAmount: Double? = null,
    @SerialName("reason")
    public val reason: String? = null,
    @SerialName("attempts")
    override val attempts: Int? = null,
) : CommandPayload
