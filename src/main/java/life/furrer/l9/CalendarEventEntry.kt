/*
 * One calendar event: title, start time in milliseconds, all-day flag, and date.
 */
package life.furrer.l9

import java.time.LocalDate

data class CalendarEventEntry(
    val title: String,
    val startMillis: Long,
    val allDay: Boolean,
    val date: LocalDate,
)
