/*
 * A callback that receives a JSON response or error data, either of which may be null.
 */
package co.galnoren.terminal.app.data

import co.galnoren.terminal.core.data.ErrorData
import kotlinx.serialization.json.JsonElement

interface ResultListener {
    fun invoke(response: JsonElement?, error: ErrorData?)
}
