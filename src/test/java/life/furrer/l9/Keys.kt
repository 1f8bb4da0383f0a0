package life.furrer.l9

import android.app.Activity
import android.graphics.Paint
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail

/** Presses and lets go of [keyCodes] one after another, as a keypad sends them. */
fun Activity.press(vararg keyCodes: Int) {
    for (code in keyCodes) {
        val now = SystemClock.uptimeMillis()
        dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
        idle()
    }
}

/** Holds [keyCode] down for [millis] of the device's clock, runs [whileHeld], then lets go. */
fun Activity.hold(keyCode: Int, millis: Long = 1000, whileHeld: () -> Unit = {}) {
    val down = SystemClock.uptimeMillis()
    val event = KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0)
    dispatchKeyEvent(event)
    // Past the long-press timeout the keypad repeats the key, marked as a long press.
    idle(ViewConfiguration.getLongPressTimeout().toLong())
    dispatchKeyEvent(KeyEvent.changeTimeRepeat(event, SystemClock.uptimeMillis(), 1, KeyEvent.FLAG_LONG_PRESS))
    idle(millis - ViewConfiguration.getLongPressTimeout())
    whileHeld()
    dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0))
    idle()
}

/** The text views that show on screen, in layout order. */
fun View.shownTexts(): List<TextView> {
    val out = mutableListOf<TextView>()
    fun walk(v: View) {
        if (v is TextView && v.isShown) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    return out
}

fun Activity.shownTexts(): List<TextView> = window.decorView.shownTexts()

fun Activity.screenText(): String = shownTexts().joinToString("\n") { it.text }

/** The row that the lists mark as selected: the underlined one. */
fun Activity.selectedRow(): String? =
    shownTexts().firstOrNull { it.paintFlags and Paint.UNDERLINE_TEXT_FLAG != 0 }?.text?.toString()

/** Presses Down until the selected row starts with [label]. */
fun Activity.selectRow(label: String) {
    repeat(40) {
        if (selectedRow()?.startsWith(label) == true) return
        press(KeyEvent.KEYCODE_DPAD_DOWN)
    }
    fail("no row $label in:\n${screenText()}")
}
