/*
 * Robolectric tests of the home screen MainActivity, started with a HOME intent through an
 * ActivityController kept in a field so tests can pause, resume or recreate it. start() saves the
 * given slots, null meaning an empty slot, before the activity is built, and tests then drive it
 * with press and hold and read the rows, the selected row and the started intents. Answers from
 * the app picker are fed back with pick(). The tests cover the status line, calendar entries, slot
 * display, slot navigation and launching, the Left and Right shortcuts, speed dial timing, the
 * star menu, reorder mode, and settings changed while the home screen is in the background.
 */
package life.furrer.l9

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.provider.CalendarContract
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import life.furrer.nine.core.prefs.NinePrefs
import life.furrer.nine.core.ui.Palette
import life.furrer.nine.core.util.DateFmt
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * One minute in milliseconds, for event times set relative to now.
 */
private const val MINUTE = 60_000L

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val camera = installApp("Camera")
    private val music = installApp("Music")
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * The label is the last package segment, so "com.example.camera" gives "camera", which is what
     * the rows show.
     */
    private fun entry(app: ComponentName) = AppEntry(app.packageName, app.className, app.packageName.substringAfterLast('.'))

    private fun start(vararg slots: ComponentName?): MainActivity {
        // With no arguments, the slot count and slots already stored are kept.
        if (slots.isNotEmpty()) {
            AppRepository.setSlotCount(app, slots.size)
            AppRepository.saveSlots(app, slots.map { it?.let(::entry) })
        }
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        controller = Robolectric.buildActivity(MainActivity::class.java, home).setup()
        return controller.get()
    }

    /**
     * nextStartedActivity takes the next started intent off the queue, so each call consumes one
     * and returns null when none is left.
     */
    private fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity

    private fun Activity.text(text: String): TextView? = shownTexts().firstOrNull { it.text == text }

    /** The calendar divider, when it shows. */
    private fun Activity.divider(): View? {
        // ViewGroups are searched through their children and never match themselves; a leaf view
        // matches when it is shown and its ColorDrawable background has the divider color.
        fun find(v: View): View? = when {
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            v.isShown && (v.background as? ColorDrawable)?.color == 0xFF333333.toInt() -> v
            else -> null
        }
        return find(window.decorView)
    }

    /**
     * Answers a picker request as the picker would: null sends the clear flag, otherwise package,
     * activity and the label "picked"; receiveResult delivers it to onActivityResult.
     */
    private fun Activity.pick(request: Intent, app: ComponentName?) {
        val result = if (app == null) Intent().putExtra(AppPickerActivity.EXTRA_CLEAR, true)
        else Intent().putExtra(AppPickerActivity.EXTRA_PACKAGE_NAME, app.packageName)
            .putExtra(AppPickerActivity.EXTRA_ACTIVITY_NAME, app.className)
            .putExtra(AppPickerActivity.EXTRA_LABEL, "picked")
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, result)
    }

    @Test
    fun statusLineShowsClockLowBatteryAndNotificationDot() {
        // The sticky broadcast gives level 15 of scale 100, so the status line shows "15%", in
        // red.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100))
        // The listener is connected before the home screen starts, so the first draw already
        // reflects it.
        val listener = Robolectric.setupService(NotificationListener::class.java)
        listener.onListenerConnected()
        val home = start()

        assertTrue(home.screenText().contains(ClockFormat.format(app, System.currentTimeMillis())))
        assertEquals(Palette.RED, home.text("15%")!!.currentTextColor)
        assertNull(home.text("\u25CF"))

        // An ongoing notification, such as music playing, doesn't count.
        val ongoing = Notification().apply { flags = Notification.FLAG_ONGOING_EVENT }
        shadowOf(listener).addActiveNotification("com.example.music", 1, ongoing)
        listener.onNotificationPosted(listener.activeNotifications.single())
        idle()
        assertNull(home.text("\u25CF"))
        // A plain notification from another package counts, and idle runs the update that shows
        // the dot.
        shadowOf(listener).addActiveNotification("com.example.messages", 2, Notification())
        listener.onNotificationPosted(listener.activeNotifications.last())
        idle()
        assertTrue(home.text("\u25CF")!!.isShown)
    }

    @Test
    fun calendarEntriesShowUpcomingWithSoonMarkedAndDivider() {
        DeviceRows.install(CalendarContract.AUTHORITY, Manifest.permission.READ_CALENDAR)
        calendar(1, "Personal")
        val now = System.currentTimeMillis()
        // Ended is over, Standup starts in 10 minutes, Dentist in 40 and Gym in 100; with an entry
        // count of 2 only Standup and Dentist show.
        event("Ended", now - 60 * MINUTE, now - 30 * MINUTE)
        event("Standup", now + 10 * MINUTE, now + 25 * MINUTE)
        event("Dentist", now + 40 * MINUTE, now + 90 * MINUTE)
        event("Gym", now + 100 * MINUTE, now + 160 * MINUTE)
        CalendarRepository.setEntryCount(app, 2)
        val home = start()

        // Entries load off the main thread, so the test polls until they appear.
        waitUntil("entries shown") { home.screenText().contains("Standup") }
        val standup = home.shownTexts().first { it.text.endsWith("Standup") }
        val dentist = home.shownTexts().first { it.text.endsWith("Dentist") }
        val begin = now + 10 * MINUTE
        // An entry row reads day label, two spaces, start time, two spaces, title.
        val day = DateFmt.dayLabel(Instant.ofEpochMilli(begin).atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now())
        assertEquals("$day  ${ClockFormat.format(app, begin)}  Standup", standup.text.toString())
        assertEquals(Palette.WHITE, standup.currentTextColor)
        // Standup is drawn white and the later Dentist dim gray.
        assertEquals(Palette.GRAY_DIM, dentist.currentTextColor)
        assertFalse(home.screenText().contains("Ended"))
        assertFalse(home.screenText().contains("Gym"))
        assertTrue(home.divider() != null)
    }

    @Test
    fun slotsShowCountIndicesAlignmentFontAndCustomLabels() {
        AppRepository.setCustomLabel(app, music.packageName, music.className, "Tunes")
        AppRepository.setAlignment(app, ListAlignment.CENTER)
        AppRepository.setHomeFontSize(app, 40)
        val home = start(camera, null, music)

        val texts = home.shownTexts().map { it.text.toString() }
        // dropWhile skips the status line texts before the first index; the empty second slot
        // shows "(empty)".
        assertEquals(listOf("1", "camera", "2", "(empty)", "3", "Tunes"), texts.dropWhile { it != "1" })
        val tunes = home.text("Tunes")!!
        // textSize is in pixels, so dividing by scaledDensity gives back the 40 sp that was set.
        assertEquals(40f, tunes.textSize / tunes.resources.displayMetrics.scaledDensity, 0.01f)
        assertEquals(Gravity.CENTER_HORIZONTAL, tunes.gravity and Gravity.HORIZONTAL_GRAVITY_MASK)
        assertEquals("camera", home.selectedRow())
        // Without calendar entries no divider shows.
        assertNull(home.divider())
    }

    @Test
    fun upDownWrapAndOkLaunchesSelectedSlot() {
        val home = start(camera, null, music)
        // Up on the first slot wraps to the last, music.
        home.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("music", home.selectedRow())
        home.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(music, home.started()!!.component)

        // Down twice from music wraps to camera and then lands on the empty slot; OK there starts
        // nothing.
        home.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("(empty)", home.selectedRow())
        assertNull(home.started())
    }

    @Test
    fun okOnAnAppThatIsGoneSaysSo() {
        // With activity checking on, starting an uninstalled component fails, and the home screen
        // reports it with a toast.
        shadowOf(app as Application).checkActivities(true)
        val home = start(ComponentName("com.example.gone", "com.example.gone.Main"))
        home.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("Couldn't open that app", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun digitSelectsAndLaunchesItsSlot() {
        val home = start(camera, null, music)
        home.press(KeyEvent.KEYCODE_3)
        assertEquals("music", home.selectedRow())
        assertEquals(music, home.started()!!.component)
        // Digit 5 is past the three slots, so nothing starts.
        home.press(KeyEvent.KEYCODE_5)
        assertNull(home.started())
    }

    @Test
    fun zeroOpensTheAppBrowser() {
        val home = start()
        home.press(KeyEvent.KEYCODE_0)
        val browser = home.started()!!
        assertEquals(AppPickerActivity::class.java.name, browser.component!!.className)
        assertTrue(browser.getBooleanExtra(AppPickerActivity.EXTRA_LAUNCH_DIRECTLY, false))
    }

    @Test
    fun leftRightLaunchTheirAppsAndHoldingReassigns() {
        AppRepository.setLeftApp(app, entry(camera))
        val home = start()
        home.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(camera, home.started()!!.component)

        // Holding Right asks the picker without a clear option; holding Left offers one, and a
        // clear answer removes the Left app.
        home.hold(KeyEvent.KEYCODE_DPAD_RIGHT)
        val pickRight = shadowOf(home).nextStartedActivityForResult.intent
        assertFalse(pickRight.getBooleanExtra(AppPickerActivity.EXTRA_ALLOW_CLEAR, true))
        home.pick(pickRight, music)
        assertEquals(music.className, AppRepository.getRightApp(app)!!.activityName)

        home.hold(KeyEvent.KEYCODE_DPAD_LEFT)
        val pickLeft = shadowOf(home).nextStartedActivityForResult.intent
        assertTrue(pickLeft.getBooleanExtra(AppPickerActivity.EXTRA_ALLOW_CLEAR, false))
        home.pick(pickLeft, null)
        assertNull(AppRepository.getLeftApp(app))
    }

    @Test
    fun speedDialCallsWhileHoldingOrWithinGrace() {
        grant(Manifest.permission.CALL_PHONE)
        // Slot 2 also holds music, so the tests can tell a call from a launch.
        SpeedDialRepository.setContact(app, 2, SpeedDialContact("Anna", "+41 79 123 45 67"))
        val home = start(camera, music)

        // Call pressed while 2 is still held places the call.
        home.hold(KeyEvent.KEYCODE_2) { home.press(KeyEvent.KEYCODE_CALL) }
        val call = home.started()!!
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:+41 79 123 45 67", call.data!!.schemeSpecificPart.let { "tel:$it" })

        // After letting go, Call 500 ms later is still within the 900 ms grace, so it calls.
        home.hold(KeyEvent.KEYCODE_2)
        idle(500)
        home.press(KeyEvent.KEYCODE_CALL)
        assertEquals(Intent.ACTION_CALL, home.started()!!.action)
    }

    @Test
    fun lettingGoAloneOrCallingLateNeverCallsNorLaunches() {
        grant(Manifest.permission.CALL_PHONE)
        SpeedDialRepository.setContact(app, 2, SpeedDialContact("Anna", "+41791234567"))
        val home = start(camera, music)

        // Letting go, even with the key bouncing at once, neither calls nor launches: it warns.
        home.hold(KeyEvent.KEYCODE_2)
        // The repeat of 2 just 100 ms after letting go does not launch the slot either.
        idle(100)
        home.press(KeyEvent.KEYCODE_2)
        idle(1000)
        assertNull(home.started())
        assertEquals("Not called: hold 2 and press Call", ShadowToast.getTextOfLatestToast())

        // Past the 900 ms grace, Call does nothing.
        home.hold(KeyEvent.KEYCODE_2)
        // 950 ms after letting go is past the 900 ms grace.
        idle(950)
        home.press(KeyEvent.KEYCODE_CALL)
        assertNull(home.started())

        // A tap on the same digit still launches its slot.
        home.press(KeyEvent.KEYCODE_2)
        assertEquals(music, home.started()!!.component)
    }

    @Test
    fun starMenuLinksRenamesAndOpensSettings() {
        val home = start(camera, null)
        // Down selects the empty second slot before the star menu opens, so Link app fills slot
        // index 1.
        home.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_STAR)
        assertTrue(home.screenText().contains("1 Link app"))
        home.press(KeyEvent.KEYCODE_1)
        home.pick(shadowOf(home).nextStartedActivityForResult.intent, music)
        // Pausing and resuming makes the test wait for the slot to be stored before reading it
        // back.
        controller.pause().resume()
        assertEquals(music.className, AppRepository.loadSlots(app)[1]!!.activityName)

        // Item 2 is Rename; the new label replaces the selected row's text.
        home.press(KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_2)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.window!!.decorView.shownTexts().filterIsInstance<EditText>().single().setText("Tunes")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Tunes", home.selectedRow())

        // Item 4 opens Settings, and holding star opens it as well.
        home.press(KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_4)
        assertEquals(SettingsActivity::class.java.name, home.started()!!.component!!.className)
        home.hold(KeyEvent.KEYCODE_STAR)
        assertEquals(SettingsActivity::class.java.name, home.started()!!.component!!.className)
        // Back on the home screen does not finish it.
        home.press(KeyEvent.KEYCODE_BACK)
        assertFalse(home.isFinishing)
    }

    @Test
    fun reorderSwapsWithNeighbourSavesAndEndsOnStarOrBack() {
        val home = start(camera, music, null)
        // Item 3 starts reorder mode on camera; Up on the top slot changes nothing, and Down swaps
        // camera with music.
        home.press(KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf("music", "camera", null), AppRepository.loadSlots(app).map { it?.label })
        // Star ends reorder mode, and Down then moves the selection from camera, now second, to
        // the empty slot.
        home.press(KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("(empty)", home.selectedRow())

        // Down on the bottom slot changes nothing in reorder mode, and Back ends it, so Up moves
        // the selection to camera.
        home.press(KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(listOf("music", "camera", null), AppRepository.loadSlots(app).map { it?.label })
        assertEquals("camera", home.selectedRow())
    }

    @Test
    fun settingsChangedElsewhereShowOnReturnAndPendingPickSurvivesRecreation() {
        val home = start(camera, null)
        home.hold(KeyEvent.KEYCODE_STAR)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, home.started()).setup().get()
        // These Settings keys raise the slot count from 2 to 3, which the home screen shows after
        // resuming.
        settings.press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        controller.pause().resume()
        assertEquals(listOf("camera", "(empty)", "(empty)"), home.shownTexts().map { it.text.toString() }.takeLast(3))

        home.hold(KeyEvent.KEYCODE_DPAD_RIGHT)
        val request = shadowOf(home).nextStartedActivityForResult.intent
        // Changing the font while the picker request is open makes the resume recreate the
        // activity.
        NinePrefs.setUseMonospaceFont(app, true)
        controller.pause().resume()
        idle()
        val recreated = controller.get()
        assertTrue(recreated !== home)
        // The result delivered to the new instance still sets the Right app.
        recreated.pick(request, music)
        assertEquals(music.className, AppRepository.getRightApp(app)!!.activityName)
    }
}
