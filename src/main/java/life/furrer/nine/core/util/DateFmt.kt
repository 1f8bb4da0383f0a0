/*
 * Turns epoch milliseconds and dates into the short strings used for times, durations, gap labels
 * and day headers. The formatters keep the default locale seen when the object first loads, so a
 * later locale change is not picked up.
 */
package life.furrer.nine.core.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

object DateFmt {
    private val DAY_HEADER_FORMAT = DateTimeFormatter.ofPattern("d MMM", Locale.getDefault())
    private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())

    private const val MILLIS_PER_MINUTE = 60_000L

    /**
     * Reads the instant in UTC, not the device zone, so 0 gives 1970-01-01 in every time zone.
     */
    fun allDayToLocalDate(epochMillis: Long): LocalDate =
        Instant.ofEpochMilli(epochMillis).atZone(ZoneOffset.UTC).toLocalDate()

    fun formatTime(epochMillis: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        Instant.ofEpochMilli(epochMillis).atZone(zone).format(TIME_FORMAT)

    /**
     * Drops any part of a minute: 5_430_000 ms is 90 minutes, giving "1h 30m", and anything under
     * a minute gives "0 min".
     */
    fun formatDuration(durationMillis: Long): String {
        val totalMinutes = (durationMillis / MILLIS_PER_MINUTE).toInt()
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return when {
            hours == 0 -> "$minutes min"
            minutes == 0 -> "${hours}h"
            else -> "${hours}h ${minutes}m"
        }
    }

    fun formatGapLabel(durationMillis: Long): String =
        "— ${formatDuration(durationMillis)} —"

    /**
     * Only today and the day before get words; any other day gets an uppercased short weekday
     * before the day and month.
     */
    fun dayLabel(day: LocalDate, today: LocalDate): String = when (day) {
        today -> "TODAY"
        today.minusDays(1) -> "YESTERDAY"
        else -> {
            val weekday = day.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())
                .uppercase(Locale.ROOT)
            "$weekday ${day.format(DAY_HEADER_FORMAT)}"
        }
    }
}
