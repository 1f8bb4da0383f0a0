/*
 * Robolectric tests of CalendarSelectionActivity, with DeviceRows installed as the calendar
 * provider and the read permission granted. The first test checks that every calendar starts
 * checked and that OK on a row saves the new selection at once. The second checks the permission
 * request, the denied message, the empty message, and that Back finishes the activity.
 */
package life.furrer.l9

import android.Manifest
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarSelectionActivityTest {

    private fun start() = Robolectric.buildActivity(CalendarSelectionActivity::class.java).setup().get()

    @Test
    fun okTogglesACalendarAndSavesAtOnce() {
        DeviceRows.install(CalendarContract.AUTHORITY, Manifest.permission.READ_CALENDAR)
        calendar(7, "Work")
        calendar(3, "home")
        val list = start()
        assertEquals("[x] home\n[x] Work", list.screenText())
        // Up wraps from the first row to Work, and OK unchecks it, leaving only calendar 3
        // selected.
        list.press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(setOf(3L), CalendarRepository.getSelectedCalendarIds(app))
        assertEquals("[ ] Work", list.selectedRow())
    }

    @Test
    fun asksForCalendarAccessAndSaysWhenDeniedOrEmpty() {
        // With no provider set up and no permission granted, starting the activity requests
        // READ_CALENDAR.
        val list = start()
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(list).lastRequestedPermission.requestedPermissions.single())
        list.onRequestPermissionsResult(shadowOf(list).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.READ_CALENDAR), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Calendar permission denied", list.screenText())

        DeviceRows.install(CalendarContract.AUTHORITY, Manifest.permission.READ_CALENDAR)
        // With the provider and permission but no calendar rows, the empty message shows.
        assertEquals("No calendars found", start().screenText())
        list.press(KeyEvent.KEYCODE_BACK)
        assertTrue(list.isFinishing)
    }
}
