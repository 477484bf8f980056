/*
 * Provides two shared Json configurations that accept lenient input, skip unknown keys, omit null
 * properties and always write defaults; they differ only in pretty printing. Small helpers build
 * JSON key/value pairs.
 */
package co.galnoren.terminal.core.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

private val XenJson = Json {
    explicitNulls = false
    isLenient = true
    encodeDefaults = true
    ignoreUnknownKeys = true
}

private val PrettyJson = Json {
    explicitNulls = false
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
    prettyPrint = true
}

val xenJson get() = XenJson
val prettyJson get() = PrettyJson

fun String?.toJsonPrimitive(key: String): Pair<String, JsonPrimitive> {
    return key to JsonPrimitive(this)
}

fun List<Pair<String, JsonElement>>.toMapNotNull(): Map<String, JsonElement> {
    // When keys repeat, the later pair replaces the earlier one.
    return this.toMap()
}

inline fun <reified T> prettyJson(value: T): String {
    return prettyJson.encodeToString(prettyJson.serializersModule.serializer(), value)
}
