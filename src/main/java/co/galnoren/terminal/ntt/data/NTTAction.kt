package co.galnoren.terminal.ntt.data

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.format
import kotlinx.datetime.format.FormatStringsInDatetimeFormats
import kotlinx.datetime.format.byUnicodePattern

/**
 * Formats a [LocalDateTime] to a standard string format: yyyy-MM-dd HH:mm:ss.
 *
 * @param dateTime The [LocalDateTime] instance to be formatted.
 * @return A formatted string representation of the date-time.
 */
@OptIn(FormatStringsInDatetimeFormats::class)
public fun formatDateTime(dateTime: LocalDateTime): String {
    return dateTime.format(
        LocalDateTime.Format {
            // HH is the 24-hour clock, and fractional seconds are not printed, so output has
            // whole-second precision.
            byUnicodePattern("yyyy-MM-dd HH:mm:ss")
        },
    )
}
