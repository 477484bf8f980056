/*
 * Converts connection modes to and from their lowercase string values, using the companion object
 * as the serializer. Encoding writes toString, which returns the stored value, and decoding passes
 * the string to toEnum, so unrecognized input becomes HOST_TO_HOST instead of throwing.
 */
package co.galnoren.terminal.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The connection mode to establish the communication channel
 */
@Serializable(ConnectionMode.Companion::class)
enum class ConnectionMode(val value: String) {
  HOST_TO_HOST("host_to_host"),
  CLIENT_TO_CLIENT("client_to_client");

  override fun toString(): String = value

  companion object: KSerializer<ConnectionMode> {
    override fun serialize(encoder: Encoder, value: ConnectionMode) {
      encoder.encodeString(value.toString())
    }

    /**
     * Matching is exact and case-sensitive: "client_to_client" yields CLIENT_TO_CLIENT, but
     * "CLIENT_TO_CLIENT" falls back to HOST_TO_HOST.
     */
    fun toEnum(value: String) = entries.lastOrNull { it.value == value } ?: HOST_TO_HOST

    override val descriptor: SerialDescriptor
      get() = String.serializer().descriptor

    override fun deserialize(decoder: Decoder): ConnectionMode = toEnum(decoder.decodeString())
  }
}
