/*
 * Defines the contract for producing a fake JSON result from a terminal ID, IP address and request
 * payload.
 */
package co.galnoren.terminal.core.emulated

import co.galnoren.terminal.core.data.Result
import kotlinx.serialization.json.JsonElement

abstract class BaseFakeResponseGenerator {
    abstract suspend fun generate(
        tid: String,
        ipaddress: String,
        payload: Map<String, JsonElement>
    ): Result<JsonElement>
}
