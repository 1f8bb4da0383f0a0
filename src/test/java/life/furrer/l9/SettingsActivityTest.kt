/*
 * Drives the settings screen through key presses and checks each row's effect on stored
 * preferences and on the activities it starts. JUnit builds a new instance per test, so each test
 * gets a freshly set-up activity from the controller field. Rows are reached by name with
 * selectRow and changed with press, while picker and system screens are answered through
 * Robolectric's shadow of the activity. Rows that show a dialog need confirm before their action
 * runs, and the export and import tests share one temporary backup file through pickFile.
 */
package life.furrer.l9

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import java.io.File
import life.furrer.nine.core.Nine
import life.furrer.nine.core.manual.ManualActivity
import life.furrer.nine.core.prefs.NinePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
    private val settings get() = controller.get()
    /**
     * The same file is the export target and the import source, so an import reads exactly what
     * the last export wrote.
     */
    private val backup = File.createTempFile("l9-settings", ".json").apply { deleteOnExit() }

    @Test
    fun rightOnHomeScreenItemsSavesFive() {
        settings.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(5, AppRepository.getSlotCount(settings))
        assertTrue(settings.screenText().contains("Home screen items: 5"))
    }

    @Test
    fun appsRowsStayInTheirRangesAndKeyAppsComeFromThePicker() {
        // Five left presses end at 1, the lowest count the test expects the row to reach.
        settings.press(*IntArray(5) { KeyEvent.KEYCODE_DPAD_LEFT })
        assertEquals(1, AppRepository.getSlotCount(settings))
        settings.selectRow("Show indices")
        settings.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(AppRepository.getShowIndices(settings))
        settings.selectRow("Alignment")
        settings.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(ListAlignment.RIGHT, AppRepository.getAlignment(settings))
        settings.selectRow("Home screen font size")
        settings.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(32, AppRepository.getHomeFontSize(settings))
        settings.selectRow("Browse all apps font size")
        // Eight left presses end at 14, so the browse font size stops there.
        settings.press(*IntArray(8) { KeyEvent.KEYCODE_DPAD_LEFT })
        assertEquals(14, AppRepository.getBrowseFontSize(settings))

        settings.selectRow("Left key")
        settings.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The key picker is started for a result and must not offer clearing; the default of true
        // makes a missing extra fail.
        val pick = shadowOf(settings).nextStartedActivityForResult.intent
        assertFalse(pick.getBooleanExtra(AppPickerActivity.EXTRA_ALLOW_CLEAR, true))
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, Intent()
            .putExtra(AppPickerActivity.EXTRA_PACKAGE_NAME, "com.example.camera")
            .putExtra(AppPickerActivity.EXTRA_ACTIVITY_NAME, "com.example.camera.Main")
            .putExtra(AppPickerActivity.EXTRA_LABEL, "Camera"))
        // The row text is built from the label extra returned by the picker.
        assertEquals("Left key: Camera", settings.selectedRow())
    }

    @Test
    fun calendarRowsCountZeroToNineAndOpenTheCalendarList() {
        settings.selectRow("Calendar entries")
        // Four left presses reach 0 and ten right presses stop at 9, bounding the entry count to 0
        // through 9.
        settings.press(*IntArray(4) { KeyEvent.KEYCODE_DPAD_LEFT })
        assertEquals(0, CalendarRepository.getEntryCount(settings))
        settings.press(*IntArray(10) { KeyEvent.KEYCODE_DPAD_RIGHT })
        assertEquals(9, CalendarRepository.getEntryCount(settings))
        settings.selectRow("Calendars: permission needed")
        settings.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(CalendarSelectionActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun notificationAccessAsksThenOpensListenerSettings() {
        settings.selectRow("Notification access: not granted")
        settings.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The row asks first; only the positive button opens the system listener settings.
        confirm()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(settings).nextStartedActivity.action)

        val notifications = settings.getSystemService(NotificationManager::class.java)
        shadowOf(notifications).setNotificationListenerAccessGranted(ComponentName(settings, NotificationListener::class.java), true)
        // Moving down and back up makes the row render again, now showing the granted state.
        settings.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Notification access: granted", settings.selectedRow())
    }

    /**
     * The wallpaper shadow records what setBitmap receives, so the pixels can be checked for each
     * flag.
     */
    @Test
    @Config(shadows = [WallpaperShadow::class])
    fun themeRowsSetFontOnEveryScreenDividerAndBlackWallpapers() {
        settings.selectRow("Font: proportional")
        settings.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(NinePrefs.useMonospaceFont(settings))
        // The monospace font reaches the last text view on this screen and also a newly opened app
        // picker.
        assertEquals(Typeface.MONOSPACE, settings.shownTexts().last().typeface)
        val picker = Robolectric.buildActivity(AppPickerActivity::class.java).setup().get()
        assertEquals(Typeface.MONOSPACE, picker.shownTexts().last().typeface)

        settings.selectRow("Calendar divider")
        settings.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertFalse(AppRepository.getShowCalendarDivider(settings))

        settings.selectRow("Set black wallpapers: disabled")
        settings.press(KeyEvent.KEYCODE_DPAD_CENTER)
        confirm()
        // Both the lock and the system wallpaper must have a black first pixel.
        for (which in listOf(WallpaperManager.FLAG_LOCK, WallpaperManager.FLAG_SYSTEM)) {
            assertEquals(Color.BLACK, WallpaperShadow.bitmaps.getValue(which).getPixel(0, 0))
        }
        assertEquals("Set black wallpapers: enabled", settings.selectedRow())
    }

    @Test
    fun aboutPagesShowTheirText() {
        // Each about row must open the manual screen showing its expected text, and back must
        // close that screen.
        val surface = Nine.surface("")
        for ((row, expected) in listOf(
            "Intro" to surface.introText,
            "Key mapping" to surface.keyMap.last().description,
            "About" to Nine.app.trackerUrl,
        )) {
            settings.selectRow(row)
            settings.press(KeyEvent.KEYCODE_DPAD_CENTER)
            val intent = shadowOf(settings).nextStartedActivity
            assertEquals(ManualActivity::class.java.name, intent.component?.className)
            val page = Robolectric.buildActivity(ManualActivity::class.java, intent).setup().get()
            assertTrue(page.screenText(), page.screenText().contains(expected))
            page.press(KeyEvent.KEYCODE_BACK)
            assertTrue(page.isFinishing)
        }
        settings.selectRow("Open website")
        settings.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The website row starts an activity whose data string is the website URL.
        assertEquals(Nine.app.websiteUrl, shadowOf(settings).nextStartedActivity.dataString)
    }

    @Test
    fun exportThenImportRestoresChangedSettings() {
        // Six slots and the monospace font go into the export while alignment stays at its
        // default.
        AppRepository.setSlotCount(settings, 6)
        NinePrefs.setUseMonospaceFont(settings, true)
        pickFile("Export settings")
        AppRepository.setSlotCount(settings, 2)
        NinePrefs.setUseMonospaceFont(settings, false)
        AppRepository.setAlignment(settings, ListAlignment.RIGHT)

        // Import overwrites all three later changes, including alignment, which returns to LEFT
        // from the exported file.
        importFile()

        assertEquals("Settings imported", ShadowToast.getTextOfLatestToast())
        assertEquals(6, AppRepository.getSlotCount(settings))
        assertTrue(NinePrefs.useMonospaceFont(settings))
        assertEquals(ListAlignment.LEFT, AppRepository.getAlignment(settings))
    }

    @Test
    fun importOfBrokenFileLeavesSettingsAndSaysSo() {
        // The JSON stops before its closing brace, so parsing fails.
        backup.writeText("{\"slot_count\": 3")
        AppRepository.setSlotCount(settings, 7)
        importFile()
        assertEquals("Not a settings backup", ShadowToast.getTextOfLatestToast())
        // A failed import leaves the slot count at 7.
        assertEquals(7, AppRepository.getSlotCount(settings))
    }

    /**
     * The import row asks for confirmation before requesting the file, so the dialog is answered
     * before the file request.
     */
    private fun importFile() {
        settings.selectRow("Import settings")
        settings.press(KeyEvent.KEYCODE_DPAD_CENTER)
        confirm()
        pickFile(null)
    }

    /**
     * Clicks the positive button of the most recent alert dialog, then calls idle so work started
     * by the click runs before the next assertion.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Selects [row] when given, then answers the file request it makes with the backup file. */
    private fun pickFile(row: String?) {
        if (row != null) {
            settings.selectRow(row)
            settings.press(KeyEvent.KEYCODE_DPAD_CENTER)
        }
        // Takes the pending request for a result and answers it with the backup file's URI, which
        // serves both the export and the import request.
        val request = shadowOf(settings).nextStartedActivityForResult
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(backup)))
    }
}
