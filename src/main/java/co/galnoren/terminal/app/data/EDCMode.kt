/*
 * Serializes EDC modes as plain strings through the companion serializer and maps any unrecognized
 * string back to UNKNOWN.
 */
package co.galnoren.terminal.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * EDCMode is the type of EDC.
 */
@Serializable(EDCMode.Companion::class)
enum class EDCMode(val value: String? = null) {
  EDC("EDC"),

  UNKNOWN;

  companion object : KSerializer<EDCMode> {
    override fun serialize(encoder: Encoder, value: EDCMode) {
      // toString is not overridden here, so the enum name is written: EDC as "EDC" and UNKNOWN as
      // "UNKNOWN".
      encoder.encodeString(value.toString())
    }

    /**
     * UNKNOWN has a null value and never matches, so the string "UNKNOWN" still decodes to UNKNOWN
     * only through the fallback.
     */
    fun toEnum(value: String) = entries.lastOrNull { it.value == value } ?: UNKNOWN

    override val descriptor: SerialDescriptor
      get() = String.serializer().descriptor

    override fun deserialize(decoder: Decoder): EDCMode = toEnum(decoder.decodeString())
  }
}
