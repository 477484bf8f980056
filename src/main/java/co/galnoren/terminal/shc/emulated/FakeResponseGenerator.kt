package co.galnoren.terminal.shc.emulated

import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.emulated.BaseFakeResponseGenerator
import kotlinx.serialization.json.JsonElement

/** Generator for emulated response */
object FakeResponseGenerator: BaseFakeResponseGenerator() {
    /**
     * Generate a fake terminal response for emulation purpose. Not implemented for SHC.
     * @param tid terminal id.
     * @param ipaddress emulated terminal ip address.
     * @param payload json payload.
     */
    override suspend fun generate(tid: String, ipaddress: String, payload: Map<String, JsonElement>?): Result<JsonElement> {
        TODO("Not yet implemented")
    }
}
