/*
 * Serializable holder for one required message; decoding fails when it is absent.
 */
package co.galnoren.terminal.core.data.response

import kotlinx.serialization.Serializable

@Serializable
data class Error(val message: String)
