/*
 * Covers the screen in black with a message and a key hint, and turns key presses into the onGrant
 * and onLeave callbacks. show sets the message and makes the screen visible. While visible,
 * handleKeyDown consumes every key, but only BACK and OK/ENTER trigger a callback. handleKeyDown
 * never hides the screen; that is left to hide.
 */
package life.furrer.nine.core.ui

import android.content.Context
import android.util.TypedValue
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class PermissionScreen(context: Context) : FrameLayout(context) {

    var onGrant: () -> Unit = {}
    var onLeave: () -> Unit = {}

    private var isShowing = false
    private val messageView = TextView(context).apply {
        textSize = 15f
        setTextColor(Palette.GRAY_DIM)
        setPadding(dp(24), dp(24), dp(24), dp(24))
    }

    init {
        setBackgroundColor(Palette.BLACK)
        visibility = GONE

        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Height 0 with weight 1 lets the message fill all the space above the hint line.
                addView(messageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                addView(TextView(context).apply {
                    text = "ok grant access · ‹ exit"
                    textSize = 11f
                    setTextColor(Palette.GRAY_FAINT)
                    setPadding(dp(16), dp(10), dp(16), dp(10))
                })
            },
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
    }

    fun isShowing(): Boolean = isShowing

    fun show(message: String) {
        messageView.text = message
        visibility = VISIBLE
        isShowing = true
    }

    fun hide() {
        visibility = GONE
        isShowing = false
    }

    fun handleKeyDown(keyCode: Int): Boolean {
        if (!isShowing) return false
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> onLeave()
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> onGrant()
        }
        // Consumes unhandled keys too, so nothing underneath reacts while the screen is up.
        return true
    }

    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
