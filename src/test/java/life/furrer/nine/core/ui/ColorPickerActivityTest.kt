/*
 * Checks the colour picker's result contract. A palette cell returns its index and ARGB, the
 * leading none cell returns the none flag, and a typed RGB value returns index -1 with its colour.
 * Back first clears typing and only then cancels. Each test opens a new picker with red, green and
 * blue, a none label and custom entry enabled.
 */
package life.furrer.nine.core.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.KeyEvent
import life.furrer.l9.app
import life.furrer.l9.press
import life.furrer.l9.screenText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ColorPickerActivityTest {

    private fun picker(): ColorPickerActivity {
        val intent = Intent(app, ColorPickerActivity::class.java)
            .putExtra(ColorPickerActivity.EXTRA_COLORS, intArrayOf(Color.RED, Color.GREEN, Color.BLUE))
            .putExtra(ColorPickerActivity.EXTRA_LABELS, arrayOf("red", "green", "blue"))
            .putExtra(ColorPickerActivity.EXTRA_NONE_LABEL, "no colour")
            .putExtra(ColorPickerActivity.EXTRA_ALLOW_CUSTOM, true)
        return Robolectric.buildActivity(ColorPickerActivity::class.java, intent).setup().get()
    }

    private fun Activity.result(): Intent = shadowOf(this).resultIntent

    @Test
    fun returnsTheChosenPaletteColour() {
        val picker = picker()
        // The none cell comes first, so two right presses land on green, index 1 of the palette.
        picker.press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(picker.screenText().startsWith("green   #00FF00"))
        picker.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(1, picker.result().getIntExtra(ColorPickerActivity.EXTRA_RESULT_INDEX, -9))
        assertEquals(Color.GREEN, picker.result().getIntExtra(ColorPickerActivity.EXTRA_RESULT_ARGB, 0))
        assertFalse(picker.result().getBooleanExtra(ColorPickerActivity.EXTRA_RESULT_IS_NONE, true))
    }

    @Test
    fun noneCellTypedRgbAndBackEachAnswerTheCaller() {
        val none = picker()
        assertTrue(none.screenText().startsWith("no colour"))
        none.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(none.result().getBooleanExtra(ColorPickerActivity.EXTRA_RESULT_IS_NONE, false))

        val typed = picker()
        // Three digits fill R and two start G; OK with B still empty does not finish.
        typed.press(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0)
        assertTrue(typed.screenText().contains("RGB: R:999 G:00_ B:___"))
        typed.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(typed.isFinishing)
        // A third 0 completes G and 128 fills B, and R typed as 999 comes back as 255.
        typed.press(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(-1, typed.result().getIntExtra(ColorPickerActivity.EXTRA_RESULT_INDEX, 0))
        assertEquals(Color.rgb(255, 0, 128), typed.result().getIntExtra(ColorPickerActivity.EXTRA_RESULT_ARGB, 0))

        val back = picker()
        // Back with one typed digit clears the entry and stays open; a second back cancels and
        // finishes.
        back.press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_BACK)
        assertTrue(back.screenText().contains("RGB: R:___"))
        assertFalse(back.isFinishing)
        back.press(KeyEvent.KEYCODE_BACK)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)
        assertTrue(back.isFinishing)
    }
}
