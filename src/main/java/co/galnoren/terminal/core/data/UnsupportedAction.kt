/*
 * Implements Action as a fallback that ignores the given data map and returns fixed empty results.
 */
package co.galnoren.terminal.core.data

import kotlinx.serialization.json.JsonElement

class UnsupportedAction : Action() {
    /**
     * Returns an empty string instead of null because this override's return type is non-nullable.
     */
    override fun getServicePaymentMethod(data: Map<String, JsonElement>): String {
        return ""
    }

    override fun getTransactionOrderID(data: Map<String, JsonElement>): String? {
        return null
    }

    override fun getPaymentMethod(data: Map<String, JsonElement>): String? {
        return null
    }

    override fun getTerminalAction(data: Map<String, JsonElement>): TerminalAction? {
        return null
    }

    /**
     * Reports a zero amount whatever the map holds.
     */
    override fun getTransactionAmount(data: Map<String, JsonElement>): Double {
        return 0.0
    }
}
