/*
 * Formats a LocalDateTime as zero-padded "yyyy-MM-dd HH:mm:ss" text, and JvmName places this
 * function in the SHCActionKt class for Java callers.
 */
@file:JvmName("SHCActionKt")

package co.galnoren.terminal.shc.data

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.format
import kotlinx.datetime.format.FormatStringsInDatetimeFormats
import kotlinx.datetime.format.byUnicodePattern

@OptIn(FormatStringsInDatetimeFormats::class)
fun formatDateTime(dateTime: LocalDateTime): String =
    dateTime.format(LocalDateTime.Format { byUnicodePattern("yyyy-MM-dd HH:mm:ss") })
