/*
 * Robolectric tests of AppPickerActivity that drive it with key presses and read the rows shown
 * below its search field. Four apps are installed by field initializers, and picker() builds the
 * activity with at most one boolean extra that selects its mode: returning a pick, launching the
 * pick directly, or offering a clear row. The tests check word-start filtering, the extras of the
 * returned result, the clear row, and the star menu's rename, hide, show-hidden and settings
 * items. The expected lists also hold "L9", the launcher entry of the app under test.
 */
package life.furrer.l9

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppPickerActivityTest {

    /**
     * JUnit builds a new test instance for each test, so these installs run before every test.
     */
    private val camera = installApp("Camera")
    private val calculator = installApp("Calculator")
    private val music = installApp("Music")
    private val pocketCamera = installApp("Pocket Camera")

    /**
     * setup() takes the activity through create, start and resume, so it is ready for key presses.
     */
    private fun picker(extra: String? = null): AppPickerActivity {
        val intent = Intent(app, AppPickerActivity::class.java)
        if (extra != null) intent.putExtra(extra, true)
        return Robolectric.buildActivity(AppPickerActivity::class.java, intent).setup().get()
    }

    /** The rows below the search field. */
    private fun Activity.rows() = shownTexts().filter { it !is EditText }.map { it.text.toString() }

    @Test
    fun typingFiltersByWordStartAndOkReturnsThePick() {
        // Music is hidden before the picker starts, so it is missing from the first list, which is
        // sorted by label.
        AppRepository.setHidden(app, music.packageName, music.className, true)
        val picker = picker()
        assertEquals(listOf("Calculator", "Camera", "L9", "Pocket Camera"), picker.rows())

        // Typed "cam" matches the start of a word, so it finds Camera and the second word of
        // Pocket Camera.
        picker.press(KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_M)
        assertEquals(listOf("Camera", "Pocket Camera"), picker.rows())
        // Down moves from the first match to Pocket Camera, and OK returns it in the result
        // extras.
        picker.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        val result = shadowOf(picker).resultIntent
        assertEquals(pocketCamera.className, result.getStringExtra(AppPickerActivity.EXTRA_ACTIVITY_NAME))
        assertEquals("Pocket Camera", result.getStringExtra(AppPickerActivity.EXTRA_LABEL))

        val other = picker()
        // "am" occurs inside Camera but starts no word, so nothing matches.
        other.press(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_M)
        assertEquals(listOf("No matches"), other.rows())
    }

    @Test
    fun launchedDirectlyOkOpensTheApp() {
        val picker = picker(AppPickerActivity.EXTRA_LAUNCH_DIRECTLY)
        // Up from the first row wraps to the last row, Pocket Camera; in launch-directly mode OK
        // starts it and finishes the picker.
        picker.press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(pocketCamera, shadowOf(picker).nextStartedActivity.component)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun clearRowComesFirstAndReturnsClear() {
        val picker = picker(AppPickerActivity.EXTRA_ALLOW_CLEAR)
        // X filters out every app, yet the clear row stays, and OK on it returns RESULT_OK with
        // EXTRA_CLEAR set.
        picker.press(KeyEvent.KEYCODE_X)
        assertEquals(listOf("No matches", "Clear this slot"), picker.rows())
        picker.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertTrue(shadowOf(picker).resultIntent.getBooleanExtra(AppPickerActivity.EXTRA_CLEAR, false))
    }

    @Test
    fun starMenuRenamesHidesShowsHiddenAndOpensSettingsWhenLaunchedDirectly() {
        val picker = picker(AppPickerActivity.EXTRA_LAUNCH_DIRECTLY)
        picker.press(KeyEvent.KEYCODE_STAR)
        assertTrue(picker.screenText().contains("1 Rename\n2 Hide\n3 Show hidden apps\n4 L9 Settings"))
        // Calculator is the selected first row, so item 2 hides it.
        picker.press(KeyEvent.KEYCODE_2)
        assertFalse(picker.rows().contains("Calculator"))

        // Item 3 lists hidden apps too, with Calculator selected; item 2 then unhides it, so the
        // repository lists it again.
        picker.press(KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_3)
        assertEquals("Calculator", picker.selectedRow())
        picker.press(KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_2)
        assertTrue(AppRepository.queryInstalledApps(app).any { it.label == "Calculator" })

        picker.press(KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_1)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.window!!.decorView.shownTexts().filterIsInstance<EditText>().single().setText("Sums")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the rename, posted after the button click, run before the rows are read.
        idle()
        assertTrue(picker.rows().contains("Sums"))

        picker.press(KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_4)
        assertEquals(SettingsActivity::class.java.name, shadowOf(picker).nextStartedActivity.component!!.className)
        assertTrue(picker.isFinishing)

        // Without the launch-directly extra the menu has no Settings item.
        val forResult = picker()
        forResult.press(KeyEvent.KEYCODE_STAR)
        assertFalse(forResult.screenText().contains("L9 Settings"))
    }
}
