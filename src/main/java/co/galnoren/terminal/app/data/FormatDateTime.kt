/*
 * Renders a LocalDateTime as 19 characters: zero-padded year-month-day, a space, then 24-hour
 * hours, minutes and seconds. Fractions of a second are dropped.
 */
package co.galnoren.terminal.app.data

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.format
import kotlinx.datetime.format.FormatStringsInDatetimeFormats
import kotlinx.datetime.format.byUnicodePattern

@OptIn(FormatStringsInDatetimeFormats::class)
fun formatDateTime(dateTime: LocalDateTime): String {
    val format = LocalDateTime.Format {
        byUnicodePattern("yyyy-MM-dd HH:mm:ss")
    }
    return dateTime.format(format)
}
