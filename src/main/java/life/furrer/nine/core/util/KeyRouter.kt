/*
 * Turns an Android key code, plus the character printed on the key, into a NineAction, and returns
 * null for keys it does not handle.
 */
package life.furrer.nine.core.util

import android.view.KeyEvent

/** Maps hardware key codes to [NineAction]s. */
object KeyRouter {

    /** The [NineAction] for this key, or null if it has none. */
    fun map(keyCode: Int, number: Char): NineAction? = when {
        keyCode == KeyEvent.KEYCODE_DPAD_UP -> NineAction.Up
        keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> NineAction.Down
        keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> NineAction.Left
        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> NineAction.Right
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER -> NineAction.Select
        keyCode == KeyEvent.KEYCODE_BACK -> NineAction.Back
        keyCode == KeyEvent.KEYCODE_STAR -> NineAction.Star
        keyCode == KeyEvent.KEYCODE_POUND -> NineAction.Hash
        // The digit comes from number, not keyCode: KEYCODE_5 with '5' gives Digit(5), and a
        // non-digit character gives null.
        keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 ->
            number.digitToIntOrNull()?.let { NineAction.Digit(it) }
        else -> null
    }

}
