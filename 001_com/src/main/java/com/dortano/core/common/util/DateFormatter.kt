package com.dortano.core.common.util

import kotlinx.datetime.LocalDate
import kotlinx.datetime.toJavaLocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.time.Instant
import kotlin.time.toJavaInstant

/** How much detail a date shows: SHORT (12/31/26), MEDIUM (Dec 31, 2026) ... */
typealias FormatStyle = java.time.format.FormatStyle

/**
 * Dates and times as shown to the user, in the default locale and time zone.
 */
object DateFormatter {

    /** The date and time of [instant], such as "Dec 31, 2026, 3:45:00 PM". */
    fun format(instant: Instant, style: FormatStyle = FormatStyle.MEDIUM): String =
        DateTimeFormatter.ofLocalizedDateTime(style).withZone(ZoneId.systemDefault()).format(instant.toJavaInstant())

    /** The calendar date, such as "Dec 31, 2026". */
    fun formatDate(date: LocalDate, style: FormatStyle = FormatStyle.MEDIUM): String =
        DateTimeFormatter.ofLocalizedDate(style).format(date.toJavaLocalDate())
}

/** Same text as [DateFormatter.format]. */
fun Instant.formatDateTime(): String = DateFormatter.format(this)

/** The calendar date of this instant in the default time zone, such as "Dec 31, 2026". */
fun Instant.toDisplayFormat(): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(toJavaInstant())
