/*
 * Emulated generator that supports nothing: generate ignores its tid, ipaddress and payload and
 * always returns ErrorCode.UNSUPPORTED as a Result.
 */
package co.galnoren.terminal.atom.emulated

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.emulated.BaseFakeResponseGenerator
import kotlinx.serialization.json.JsonElement

object FakeResponseGenerator : BaseFakeResponseGenerator() {
    override suspend fun generate(
        tid: String,
        ipaddress: String,
        payload: Map<String, JsonElement>
    ): Result<JsonElement> = ErrorCode.UNSUPPORTED.toResult()
}
