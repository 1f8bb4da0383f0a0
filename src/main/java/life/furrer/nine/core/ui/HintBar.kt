/*
 * Shows a faint single-line hint under a 1dp divider, stacked vertically. Callers push text
 * through setText, which is also the only place the bar's visibility is set from the user
 * preference.
 */
package life.furrer.nine.core.ui

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import life.furrer.nine.core.prefs.NinePrefs

class HintBar(context: Context) : LinearLayout(context) {

    private val textView = TextView(context).apply {
        textSize = TEXT_SIZE_SP
        setTextColor(Palette.GRAY_FAINT)
        maxLines = 1
        setPadding(dp(SIDE_PADDING_DP), dp(VERTICAL_PADDING_DP), dp(SIDE_PADDING_DP), dp(VERTICAL_PADDING_DP))
    }

    init {
        orientation = VERTICAL
        addView(
            View(context).apply { setBackgroundColor(Palette.DIVIDER) },
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)),
        )
        addView(textView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setText(text: String) {
        textView.text = text
        // The preference is reread on every call, so turning it off or on takes effect at the next
        // text update, not immediately.
        visibility = if (NinePrefs.showHintBar(context)) VISIBLE else GONE
    }

    /**
     * Same conversion as Context.dp, truncating to whole pixels.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}

private const val TEXT_SIZE_SP = 11f
private const val SIDE_PADDING_DP = 16
private const val VERTICAL_PADDING_DP = 7
