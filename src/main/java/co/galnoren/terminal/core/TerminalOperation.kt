package co.galnoren.terminal.core

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.format.FormatStringsInDatetimeFormats
import kotlinx.datetime.format.byUnicodePattern

/**
 * Seconds precision with no fraction or offset; the T is a quoted literal.
 */
internal const val formatPattern = "yyyy-MM-dd'T'HH:mm:ss"

@OptIn(FormatStringsInDatetimeFormats::class)
internal val dateTimeFormat = LocalDateTime.Format {
    byUnicodePattern(formatPattern)
}
