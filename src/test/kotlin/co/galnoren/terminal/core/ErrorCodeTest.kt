/*
 * Checks that ErrorCode constants map to HTTP statuses through getHttpResponseCode and back
 * through responseCode, and that an ErrorData built by toResult goes through xenJson under its
 * constant's name and decodes to an equal value.
 */
package co.galnoren.terminal.core

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.getHttpResponseCode
import co.galnoren.terminal.core.util.xenJson
import org.junit.Assert.assertEquals
import org.junit.Test

class ErrorCodeTest {
    @Test
    fun errorCodesMapToHttpStatusesAndBack() {
        assertEquals(401, ErrorCode.AUTHENTICATION_FAILED.getHttpResponseCode())
        assertEquals(409, ErrorCode.TERMINAL_BUSY.getHttpResponseCode())
        assertEquals(503, ErrorCode.FAILED_TO_CONNECT.getHttpResponseCode())
        // A status shared by several codes maps back to the first, as a failed simulation reads it.
        assertEquals(ErrorCode.AUTHENTICATION_FAILED, ErrorCode.entries.find { it.responseCode == 401 })
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, ErrorCode.entries.find { it.responseCode == 500 })
    }

    @Test
    fun errorsTravelUnderTheirConstantNames() {
        // The !! makes the test throw at once if toResult leaves the error side of the Result
        // empty.
        val error = ErrorCode.TERMINAL_BUSY.toResult<Unit>("busy").error!!
        val wire = xenJson.encodeToString(ErrorData.serializer(), error)
        // The string fixes the snake_case key error_code, the constant's own name as the value,
        // and the key order, so renaming a constant or a field changes what is sent.
        assertEquals("""{"error_code":"TERMINAL_BUSY","message":"busy"}""", wire)
        assertEquals(error, xenJson.decodeFromString(ErrorData.serializer(), wire))
    }
}
