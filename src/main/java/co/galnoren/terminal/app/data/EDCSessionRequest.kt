/*
 * Models a session request body that kotlinx.serialization maps to JSON, renaming multi-word
 * properties to snake_case keys and implementing BaseRequest.
 */
package co.galnoren.terminal.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property defaults to null, so callers set only the fields they need, while customer and
 * metadata take any JSON shape.
 */
@Serializable
data class EDCSessionRequest(
    @SerialName("reference_id")
    val referenceId: String? = null,
    @SerialName("customer_id")
    val customerId: String? = null,
    val customer: JsonElement? = null,
    @SerialName("session_type")
    val sessionType: SessionType? = null,
    val country: String? = null,
    val currency: String? = null,
    val amount: Double? = null,
    val mode: EDCMode? = null,
    val description: String? = null,
    @SerialName("channel_properties")
    val channelProperties: ChannelProperties? = null,
    val metadata: JsonElement? = null,
    @SerialName("expires_at")
    val expiresAt: String? = null
) : BaseRequest
