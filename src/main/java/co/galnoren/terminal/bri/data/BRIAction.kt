package co.galnoren.terminal.bri.data

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.offsetAt
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

// Utility functions for formatting date
fun formatDateTime(dateTime: LocalDateTime) =
    dateTime.format(LocalDateTime.Format { byUnicodePattern("yyyy-MM-dd HH:mm:ss") })

fun formatDateTimeWithTimeZone(dateTime: LocalDateTime) =
    dateTime.format(LocalDateTime.Format { byUnicodePattern("yyyy-MM-dd'T'HH:mm:sszzz") })

/**
 * Reads the text as wall time in timeZone and returns it as UTC; 10:00:00 at GMT+07:00 becomes
 * 03:00:00. Malformed text gives null.
 */
fun parseDateTime(dateTime: String, timeZone: TimeZone = TimeZone.of("GMT+0700")): LocalDateTime? {
    val format = LocalDateTime.Format { byUnicodePattern("yyyy-MM-dd HH:mm:ss") }
    return try {
        format.parse(dateTime).toInstant(timeZone)
            .toLocalDateTime(TimeZone.UTC)
    } catch (_: Exception) {
        null
    }
}

/**
 * The offset is taken at the given instant, so zones with seasonal shifts can give different
 * strings at different times.
 */
fun TimeZone.toGmtString(instant: Instant = Clock.System.now()) = "GMT${this.offsetAt(instant)}"
fun TimeZone.toOffset(instant: Instant = Clock.System.now()): String = this.offsetAt(instant).toString()
