package co.galnoren.terminal.atom.data

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern

fun formatDateTime(dateTime: LocalDateTime): String {
    return dateTime.format(
        LocalDateTime.Format { byUnicodePattern("yyyy-MM-dd HH:mm:ss") }
    )
}
