/*
 * Draws a bottom sheet of numbered rows over a full-size scrim and drives it from key events. show
 * stores the items, selects the first enabled one and renders. While the sheet is showing,
 * handleKeyDown moves the selection over enabled rows or runs a row's action. Each render rebuilds
 * every row view.
 */
package life.furrer.nine.core.ui

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class MenuSheet(context: Context) : FrameLayout(context) {

    private var items: List<MenuItem> = emptyList()
    private var selectedIndex = 0
    private var isShowing = false

    private val listContainer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val hintText = TextView(context).apply {
        text = "press a number · ↑↓ ok · ‹ close"
        textSize = HINT_TEXT_SIZE_SP
        setTextColor(Palette.GRAY_FAINT)
        setPadding(dp(ROW_SIDE_PADDING_DP), dp(ROW_VERTICAL_PADDING_DP), dp(ROW_SIDE_PADDING_DP), dp(ROW_VERTICAL_PADDING_DP))
    }

    init {
        setBackgroundColor(SCRIM_COLOR)
        visibility = GONE

        val sheet = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Palette.BLACK)
            addView(
                View(context).apply { setBackgroundColor(Palette.DIVIDER) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)),
            )
            addView(listContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(hintText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        addView(sheet, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun isShowing(): Boolean = isShowing

    fun show(items: List<MenuItem>) {
        this.items = items
        // Falls back to index 0 when the list is empty or nothing is enabled; then no row is
        // highlighted, because highlighting also requires the row to be enabled.
        selectedIndex = ((items.indexOfFirst { it.enabled }).takeIf { it >= 0 } ?: 0)
        renderItems()
        visibility = VISIBLE
        isShowing = true
    }

    fun hide() {
        visibility = GONE
        isShowing = false
    }

    fun handleKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (!isShowing) return false
        when {
            keyCode == KeyEvent.KEYCODE_BACK -> hide()
            keyCode == KeyEvent.KEYCODE_DPAD_UP -> move(-1)
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> move(1)
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER -> choose(items.getOrNull(selectedIndex))
            // Digits pick by position, so key 3 maps to index 2; a digit past the end gives null,
            // which just closes the sheet without an action.
            keyCode in KeyEvent.KEYCODE_1..KeyEvent.KEYCODE_9 ->
                choose(items.getOrNull((event.number.digitToIntOrNull() ?: 0) - 1))
        }
        // Returns true even for keys it ignores, so nothing behind the sheet reacts while it is
        // open.
        return true
    }

    private fun move(direction: Int) {
        // Without this guard the loop below would never end when no row is enabled.
        if (items.isEmpty() || items.none { it.enabled }) return
        do {
            // Adding items.size keeps the sum non-negative, so moving up from index 0 with 4 items
            // gives (0 - 1 + 4) % 4 = 3, wrapping to the last row.
            selectedIndex = (selectedIndex + direction + items.size) % items.size
        } while (!items[selectedIndex].enabled)
        renderItems()
    }

    private fun choose(item: MenuItem?) {
        // A disabled row leaves the sheet open; hide runs before the action, so an action that
        // reopens this sheet is not undone.
        if (item != null && !item.enabled) return
        hide()
        item?.action?.invoke()
    }

    private fun renderItems() {
        listContainer.removeAllViews()
        items.forEachIndexed { index, item ->
            listContainer.addView(
                TextView(context).apply {
                    text = "${index + 1} ${item.label}"
                    textSize = ROW_TEXT_SIZE_SP
                    setPadding(dp(ROW_SIDE_PADDING_DP), dp(ROW_VERTICAL_PADDING_DP), dp(ROW_SIDE_PADDING_DP), dp(ROW_VERTICAL_PADDING_DP))
                    // The faint color is set after this call, so for a disabled row it overrides
                    // any color the style sets.
                    applyRowSelectionStyle(index == selectedIndex && item.enabled)
                    if (!item.enabled) setTextColor(Palette.GRAY_FAINT)
                },
            )
        }
    }
}

private const val ROW_TEXT_SIZE_SP = 18f
private const val ROW_SIDE_PADDING_DP = 16
private const val ROW_VERTICAL_PADDING_DP = 6
private const val HINT_TEXT_SIZE_SP = 11f
private const val SCRIM_COLOR = 0xD2000000.toInt()
