/*
 * Answers every emulated request with the UNSUPPORTED error, ignoring the terminal ID, IP address
 * and payload.
 */
package co.galnoren.terminal.cashup.emulated

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.emulated.BaseFakeResponseGenerator
import kotlinx.serialization.json.JsonElement

/**
 * Unsupported
 */
internal object FakeResponseGenerator : BaseFakeResponseGenerator() {


    override suspend fun generate(
        tid: String?,
        ipaddress: String?,
        payload: Map<String, JsonElement>?
    ): Result<JsonElement> {
        return ErrorCode.UNSUPPORTED.toResult()
    }
}
