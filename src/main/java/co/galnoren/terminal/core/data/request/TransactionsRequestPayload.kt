/*
 * Empty open, serializable base class that bounds the payload type accepted by
 * TransactionsRequest.
 */
package co.galnoren.terminal.core.data.request

import kotlinx.serialization.Serializable

@Serializable
open class TransactionsRequestPayload
