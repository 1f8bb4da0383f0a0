/*
 * Tells a tap from a hold. onDown schedules the hold callback after the system long-press timeout.
 * onUp cancels it and reports a tap only if a down came first and the hold has not fired. reset
 * cancels without reporting anything.
 */
package life.furrer.nine.core.ui

import android.os.Handler
import android.os.Looper
import android.view.ViewConfiguration

class LongPressKey(private val onTap: () -> Unit, private val onHold: () -> Unit) {

    private val handler = Handler(Looper.getMainLooper())
    private var fired = false
    private var seenDown = false

    private val runnable = Runnable {
        fired = true
        onHold()
    }

    fun onDown() {
        seenDown = true
        fired = false
        handler.postDelayed(runnable, ViewConfiguration.getLongPressTimeout().toLong())
    }

    fun onUp() {
        handler.removeCallbacks(runnable)
        if (seenDown && !fired) {
            onTap()
        }
        seenDown = false
    }

    fun reset() {
        handler.removeCallbacks(runnable)
        seenDown = false
    }
}
