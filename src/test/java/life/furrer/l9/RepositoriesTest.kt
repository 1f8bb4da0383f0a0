/*
 * Checks three repositories against stored state: which calendar events resolve to a display day
 * relative to a fixed morning in one time zone, how home screen slots and per-app label and hidden
 * overrides survive slot count changes, and how speed dial entries are replaced or removed per
 * digit. Each test calls the repository objects directly with the shared app context, so every
 * assertion reads back what the earlier calls wrote.
 */
package life.furrer.l9

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {

    @Test
    fun calendarKeepsTodayAndTomorrowAndDropsWhatHasEnded() {
        // The clock is fixed at 10:00 local time, so timed events count as ended or still running
        // relative to that instant.
        val zone = ZoneId.of("Europe/Zurich")
        val now = ZonedDateTime.of(2026, 12, 17, 10, 0, 0, 0, zone).toInstant().toEpochMilli()
        // All-day events are given as UTC midnights, while timed events use the local zone.
        fun utc(day: Int) = LocalDate.of(2026, 12, day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        fun local(day: Int, hour: Int) = ZonedDateTime.of(2026, 12, day, hour, 0, 0, 0, zone).toInstant().toEpochMilli()
        fun resolve(begin: Long, end: Long, allDay: Boolean) =
            CalendarRepository.resolveEvent("e", begin, end, allDay, now, zone)?.date?.dayOfMonth

        // An all-day event ending at the start of today has already ended, because its end is
        // exclusive.
        assertNull(resolve(utc(16), utc(17), allDay = true))
        // A multi-day all-day event that covers today resolves to today, not to its first day.
        assertEquals(17, resolve(utc(15), utc(19), allDay = true))
        assertEquals(18, resolve(utc(18), utc(19), allDay = true))
        // An all-day event starting the day after tomorrow is outside the window and resolves to
        // nothing.
        assertNull(resolve(utc(19), utc(20), allDay = true))
        assertNull(resolve(local(17, 8), local(17, 9), allDay = false))
        // A timed event that began at 23:00 the night before and is still running at 10:00 keeps
        // its start day rather than today.
        assertEquals(16, resolve(local(16, 23), local(17, 11), allDay = false))
    }

    @Test
    fun slotsFollowTheCountAndCarryLabelAndHiddenOverrides() {
        val a = AppEntry("com.example.a", "com.example.a.Main", "A")
        val b = AppEntry("com.example.b", "com.example.b.Main", "B")
        AppRepository.saveSlots(app, listOf(a, null, b))
        // Shrinking the count to two hides the third slot without discarding it.
        AppRepository.setSlotCount(app, 2)
        assertEquals(listOf(a, null), AppRepository.loadSlots(app))
        // Growing back to four brings b back at index 2 and pads the new fourth slot with null.
        AppRepository.setSlotCount(app, 4)
        assertEquals(listOf(a, null, b, null), AppRepository.loadSlots(app))

        AppRepository.setCustomLabel(app, b.packageName, b.activityName, "Bee")
        AppRepository.setHidden(app, b.packageName, b.activityName, true)
        // Clearing the label keeps the hidden flag, so the slot reads as b with hidden set and its
        // own label.
        AppRepository.setCustomLabel(app, b.packageName, b.activityName, null)
        assertEquals(b.copy(hidden = true), AppRepository.loadSlots(app)[2])
        AppRepository.setHidden(app, b.packageName, b.activityName, false)
        // With the label cleared and hidden unset, no override for b remains stored.
        assertTrue(AppRepository.loadOverrides(app).isEmpty())

        val camera = installApp("Camera")
        AppRepository.setHidden(app, camera.packageName, camera.className, true)
        assertFalse(AppRepository.queryInstalledApps(app).any { it.label == "Camera" })
        assertTrue(AppRepository.queryInstalledApps(app, includeHidden = true).any { it.label == "Camera" })
    }

    @Test
    fun speedDialKeepsOneContactPerDigit() {
        SpeedDialRepository.setContact(app, 1, SpeedDialContact("Anna", "111"))
        SpeedDialRepository.setContact(app, 0, SpeedDialContact("Ben", "000"))
        // Setting digit 1 twice keeps only the latest contact, and setting digit 0 to null removes
        // it from the map.
        SpeedDialRepository.setContact(app, 1, SpeedDialContact("Cleo", "222"))
        SpeedDialRepository.setContact(app, 0, null)
        assertEquals(mapOf(1 to SpeedDialContact("Cleo", "222")), SpeedDialRepository.loadContacts(app))
    }
}
