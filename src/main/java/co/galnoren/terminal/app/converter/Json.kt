/*
 * Two JSON configurations that differ only in pretty-printing.
 */
package co.galnoren.terminal.app.converter

import kotlinx.serialization.json.Json

val XenJson = Json {
    // Null properties are left out when encoding, and unknown keys are skipped when decoding.
    explicitNulls = false
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
}

val PrettyJson = Json {
    explicitNulls = false
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
    prettyPrint = true
}
