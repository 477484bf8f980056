/*
 * Converts between epoch timestamps, LocalDateTime values and the text forms used for transaction
 * times, working in UTC except where the device's current offset is appended.
 */
package co.galnoren.terminal.core.util

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.offsetAt
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

internal fun LocalDateTime.formatTransactionDateTime(): String {
    val formatted = format(
        LocalDateTime.Format {
            byUnicodePattern("yyyy-MM-dd'T'HH:mm:ss")
        },
    )
    // The Z is appended as literal text with no zone conversion, so the receiver must already hold
    // UTC time.
    return "${formatted}Z"
}

/**
 * The offset is taken at the current instant, so it follows today's daylight-saving rule rather
 * than the date held in the string.
 */
@OptIn(ExperimentalTime::class)
internal fun String.addDeviceOffset(): String {
    // Example: +08:00, -05:30
    return "${this}${
        TimeZone.currentSystemDefault().offsetAt(
            Clock.System.now()
        )
    }"
}

@OptIn(ExperimentalTime::class)
internal fun Long.toLocalDateTime(): LocalDateTime? {
    return try {
        // Handle both seconds and milliseconds timestamps
        val normalizedTimestamp = if (this < 10000000000L) {
            // Values below 10,000,000,000 are treated as seconds: 1700000000 becomes 1700000000000
            // ms, while 1700000000000 passes through unchanged.
            this * 1000
        } else {
            this
        }

        Instant.fromEpochMilliseconds(normalizedTimestamp)
            .toLocalDateTime(TimeZone.UTC)
    } catch (e: Exception) {
        // Any exception raised during conversion yields null instead of propagating.
        null
    }
}

internal fun String.toDateWithT(): String {
    // Every space is replaced, not only the first.
    return this.replace(" ", "T")
}
