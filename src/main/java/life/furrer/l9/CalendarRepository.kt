/*
 * Reads the device calendar through the CalendarContract provider and keeps two settings in a
 * private shared-preferences file: how many entries to show and which calendar ids to include. The
 * calendar choice is stored as a JSON array string, and a missing key means no choice was ever
 * made, so queryUpcomingEvents then uses every calendar that queryCalendars returns. Upcoming
 * events come from the Instances table over a window from the start of yesterday to the start of
 * the day after tomorrow. They are filtered by selected calendar and passed through resolveEvent,
 * which drops finished events and gives each one a display day. Both queries return an empty list
 * when READ_CALENDAR is not granted.
 */
package life.furrer.l9

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import org.json.JSONArray

object CalendarRepository {
    private const val PREFS_NAME = "l9"
    private const val KEY_ENTRY_COUNT = "calendar_entry_count"
    private const val KEY_CALENDAR_IDS = "calendar_ids"
    private const val DEFAULT_ENTRY_COUNT = 3

    fun hasPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

    fun getEntryCount(context: Context): Int =
        prefs(context).getInt(KEY_ENTRY_COUNT, DEFAULT_ENTRY_COUNT)

    fun setEntryCount(context: Context, count: Int) {
        prefs(context).edit().putInt(KEY_ENTRY_COUNT, count).apply()
    }

    /**
     * Returns null rather than an empty set when nothing is stored, so callers can tell "never
     * chosen" apart from "everything unchecked"; a stored empty array gives an empty set, and
     * queryUpcomingEvents then returns nothing.
     */
    fun getSelectedCalendarIds(context: Context): Set<Long>? {
        val raw = prefs(context).getString(KEY_CALENDAR_IDS, null) ?: return null
        val array = JSONArray(raw)
        return (0 until array.length()).map { array.getLong(it) }.toSet()
    }

    fun setSelectedCalendarIds(context: Context, ids: Set<Long>) {
        val array = JSONArray()
        ids.forEach { array.put(it) }
        prefs(context).edit().putString(KEY_CALENDAR_IDS, array.toString()).apply()
    }

    fun queryCalendars(context: Context): List<CalendarInfo> {
        if (!hasPermission(context)) return emptyList()
        val projection = arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
        val calendars = mutableListOf<CalendarInfo>()
        context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null)?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID)
            val nameCol = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
            while (cursor.moveToNext()) {
                calendars += CalendarInfo(cursor.getLong(idCol), cursor.getString(nameCol) ?: "Calendar")
            }
        }
        // The sort ignores case, so "work" and "Home" come out as Home, then work.
        return calendars.sortedBy { it.displayName.lowercase() }
    }

    fun queryUpcomingEvents(context: Context, limit: Int): List<CalendarEventEntry> {
        if (limit <= 0 || !hasPermission(context)) return emptyList()
        val selectedIds = getSelectedCalendarIds(context)
            ?: queryCalendars(context).map { it.id }.toSet()
        if (selectedIds.isEmpty()) return emptyList()

        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        // The window runs from yesterday 00:00 local time up to the start of the day after
        // tomorrow, so today and tomorrow are fully covered, with one extra day before today for
        // instances that began earlier and that resolveEvent may still keep.
        val horizon = LocalDate.now(zone).plusDays(2).atStartOfDay(zone).toInstant().toEpochMilli()
        val windowStart = LocalDate.now(zone).minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()

        val builder = CalendarContract.Instances.CONTENT_URI.buildUpon()
        ContentUris.appendId(builder, windowStart)
        ContentUris.appendId(builder, horizon)
        val uri = builder.build()

        val projection = arrayOf(
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.CALENDAR_ID,
        )
        val events = mutableListOf<CalendarEventEntry>()
        context.contentResolver.query(uri, projection, null, null, "${CalendarContract.Instances.BEGIN} ASC")?.use { cursor ->
            val titleCol = cursor.getColumnIndexOrThrow(CalendarContract.Instances.TITLE)
            val beginCol = cursor.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN)
            val endCol = cursor.getColumnIndexOrThrow(CalendarContract.Instances.END)
            val allDayCol = cursor.getColumnIndexOrThrow(CalendarContract.Instances.ALL_DAY)
            val calendarCol = cursor.getColumnIndexOrThrow(CalendarContract.Instances.CALENDAR_ID)
            // The limit is checked before each advance and only kept events count toward it, so
            // rows from unchecked calendars or rejected by resolveEvent do not use up slots; with
            // BEGIN ascending, the result is the earliest matches.
            while (cursor.moveToNext() && events.size < limit) {
                if (cursor.getLong(calendarCol) !in selectedIds) continue
                val title = cursor.getString(titleCol) ?: "(untitled)"
                val begin = cursor.getLong(beginCol)
                val end = cursor.getLong(endCol)
                val allDay = cursor.getInt(allDayCol) != 0
                // A null from resolveEvent skips the row through continue instead of adding it.
                events += resolveEvent(title, begin, end, allDay, now, zone) ?: continue
            }
        }
        return events
    }

    internal fun resolveEvent(
        title: String,
        begin: Long,
        end: Long,
        allDay: Boolean,
        now: Long,
        zone: ZoneId,
    ): CalendarEventEntry? {
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return if (allDay) {
            // All-day instances are stored with UTC-midnight bounds, so their dates are read in
            // UTC, and the end date is exclusive: a one-day event on the 5th ends at the 6th 00:00
            // UTC, so it is kept while today is the 5th and dropped on the 6th.
            val startDay = Instant.ofEpochMilli(begin).atZone(ZoneOffset.UTC).toLocalDate()
            val endDay = Instant.ofEpochMilli(end).atZone(ZoneOffset.UTC).toLocalDate()
            if (!endDay.isAfter(today)) return null
            // An all-day event that started before today is shown on today, so a three-day event
            // from the 3rd, seen on the 4th, displays on the 4th; one starting after tomorrow is
            // dropped.
            val displayDay = if (startDay.isBefore(today)) today else startDay
            if (displayDay.isAfter(today.plusDays(1))) return null
            CalendarEventEntry(title, begin, true, displayDay)
        } else {
            // A timed event stays until its end has passed and is dated by its local begin day, so
            // an event from 23:00 yesterday to 01:00 today still appears, dated yesterday.
            if (end < now) return null
            val day = Instant.ofEpochMilli(begin).atZone(zone).toLocalDate()
            CalendarEventEntry(title, begin, false, day)
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
