/*
 * Pairs a calendar's numeric id with its display name.
 */
package life.furrer.l9

data class CalendarInfo(
    val id: Long,
    val displayName: String,
)
