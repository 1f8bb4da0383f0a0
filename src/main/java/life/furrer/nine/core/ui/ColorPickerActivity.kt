package life.furrer.nine.core.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

private const val GRID_COLS = 5
private const val CELL_INNER_DP = 28
private const val CELL_OUTER_DP = 34 // padded cell so the focus box around the swatch has emptiness
private const val NONE_CELL_COLOR = 0xFF2E2E2E.toInt()

/**
 * Palette picker. A grid of color cells with an optional custom RGB row below it.
 * Arrow keys move the cursor, Down from the last grid row enters the custom row,
 * Up from the custom row returns to the grid, OK confirms.
 *
 * Cells section (caption shows the highlighted cell's label, if any, followed by
 * its hex, e.g. `lavender   #C5B1DA`):
 * - When [allowNone] is true the first cell is a "× none" slot at index 0, followed
 *   by the preset swatches (indices 1..colors.size when allowNone,
 *   0..colors.size-1 otherwise).
 * - The caption reads [noneLabel] when the cursor sits on the "× none" cell.
 * - GRID_COLS cells per row. Arrow Up/Down jump a full row; Left/Right step one cell.
 *
 * Custom section (placed below the cells, separated by a thin divider, only when
 * [allowCustom] is true):
 * - "RGB: R:128 G:064 B:200" with "_" for digits not typed yet.
 * - Running swatch showing the current partial / completed color.
 * - Digit keys KEYCODE_0..9 append to the flat 9-digit buffer; BACK clears the
 *   buffer; BACK on an empty buffer closes the picker.
 * - Red fills the first 3 digits, green the next 3, blue the last 3.
 * - OK commits when 9 digits are filled.
 *
 * On commit we return an Intent with one of:
 *   EXTRA_RESULT_IS_NONE = true                 — "× none" cell
 *   EXTRA_RESULT_INDEX, EXTRA_RESULT_ARGB       — preset cell, or index -1 for a custom color
 */
class ColorPickerActivity : Activity() {

    companion object {
        const val EXTRA_COLORS = "colors"

        /** Optional per-cell label. When present, it is shown in the caption before the hex. */
        const val EXTRA_LABELS = "labels"

        /** When true, an extra "× none" cell is shown BEFORE the color cells. */
        const val EXTRA_ALLOW_NONE = "allow_none"

        /** Label that fills the caption when the "× none" cell is highlighted. */
        const val EXTRA_NONE_LABEL = "none_label"

        /** Whether the RGB section is shown below the palette grid. */
        const val EXTRA_ALLOW_CUSTOM = "allow_custom"

        /** Pre-select this palette index on open. Caption shows the matching name. */
        const val EXTRA_INITIAL_INDEX = "initial_index"

        /** Pre-select a custom ARGB color in the RGB section (digits start filled). */
        const val EXTRA_INITIAL_CUSTOM_ARGB = "initial_custom_argb"

        /** Result fields. Use [EXTRA_RESULT_IS_NONE] to check for the "× none" cell. */
        const val EXTRA_RESULT_INDEX = "result_index"
        const val EXTRA_RESULT_ARGB = "result_argb"
        const val EXTRA_RESULT_IS_NONE = "result_is_none"
    }

    private var colors: IntArray = IntArray(0)
    private var labels: Array<String>? = null
    private var allowNone: Boolean = true
    private var noneLabel: String = "none"
    private var allowCustom: Boolean = false

    private enum class PickerFocus { GRID, CUSTOM }

    // Selected flat cell index (0..totalCells-1) when in the grid section.
    // Cell 0 is the "× none" cell when allowNone; the following cells map to
    // colors[0..colors.size-1].
    private var cursorIndex: Int = 0

    private var pickerFocus: PickerFocus = PickerFocus.GRID

    // Flat 9-digit string. KEYCODE_0..9 append, BACK clears. Split into 3+3+3 at parse time.
    private var typedDigits: String = ""

    private lateinit var captionView: TextView
    private lateinit var scrollView: ScrollView
    private lateinit var gridContainer: LinearLayout
    private var customRowContainer: View? = null // null when allowCustom == false
    // Assigned only when allowCustom. Every read in render() is behind that check.
    private lateinit var customRowView: TextView
    private lateinit var customPreview: View
    private lateinit var hintBar: HintBar

    private val cellFrames = ArrayList<FrameLayout>()
    private val cellSwatches = ArrayList<TextView>()
    private val rowContainers = ArrayList<LinearLayout>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyConfiguredTheme()

        colors = intent.getIntArrayExtra(EXTRA_COLORS) ?: IntArray(0)
        labels = intent.getStringArrayExtra(EXTRA_LABELS)
        allowNone = intent.getBooleanExtra(EXTRA_ALLOW_NONE, true)
        noneLabel = intent.getStringExtra(EXTRA_NONE_LABEL) ?: "none"
        allowCustom = intent.getBooleanExtra(EXTRA_ALLOW_CUSTOM, false)

        captionView = TextView(this).apply {
            textSize = 17f
            setTextColor(Color.WHITE)
            setPadding(dp(16), dp(10), dp(16), dp(8))
        }

        // Grid section: vertical stack of rows, GRID_COLS cells per row.
        val gridPage = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        gridContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val cellTotal = totalCells()
        // Ceiling division, kept at no fewer than one row. With allowNone and 12 colors that is 13
        // cells, so (13 + 4) / 5 = 3 rows.
        val rows = ((cellTotal + GRID_COLS - 1) / GRID_COLS).coerceAtLeast(1)
        for (r in 0 until rows) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            for (col in 0 until GRID_COLS) {
                val swatch = TextView(this).apply {
                    textSize = 13f
                    gravity = Gravity.CENTER
                    setTextColor(Palette.GRAY_DIM)
                }
                cellSwatches.add(swatch)
                val frame = FrameLayout(this)
                frame.addView(swatch, FrameLayout.LayoutParams(
                    dp(CELL_INNER_DP), dp(CELL_INNER_DP), Gravity.CENTER))
                cellFrames.add(frame)
                // Zero width with weight 1 splits the row evenly across GRID_COLS frames.
                row.addView(frame, LinearLayout.LayoutParams(0, dp(CELL_OUTER_DP), 1f))
            }
            rowContainers.add(row)
            gridContainer.addView(row)
        }
        gridPage.addView(gridContainer)

        // Divider + custom row (custom row only when allowCustom).
        val divider = View(this).apply { setBackgroundColor(Palette.DIVIDER) }
        gridPage.addView(divider,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(1)
            ).apply { topMargin = dp(8); bottomMargin = dp(8) }
        )

        if (allowCustom) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(4), dp(16), dp(4))
            }
            customRowView = TextView(this).apply { textSize = 16f }
            row.addView(customRowView,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            customPreview = View(this)
            row.addView(customPreview, LinearLayout.LayoutParams(dp(20), dp(20)))
            gridPage.addView(row)
            customRowContainer = row
        }

        hintBar = HintBar(this)

        scrollView = ScrollView(this).apply {
            addView(gridPage)
            // The ScrollView and its children take no focus, so arrow and OK keys reach onKeyDown
            // instead of being handled by a focused view.
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        val total = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(captionView)
            addView(scrollView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(hintBar)
        }
        setContentView(total)
        hideStatusBar()

        applyInitialSelection()
        render()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The status bar is hidden again each time the window regains focus.
        if (hasFocus) hideStatusBar()
    }

    private fun applyInitialSelection() {
        // A preset index takes priority over an initial custom color. The custom color is only
        // used when no index ≥ 0 is given.
        val initial = intent.getIntExtra(EXTRA_INITIAL_INDEX, -1)
        if (initial >= 0) {
            // palette index → flat cell index
            val cell = if (allowNone) initial + 1 else initial
            // The outer coerceAtLeast(0) keeps the range valid when there are no cells at all.
            // Without it the range would be 0..-1 and coerceIn would throw.
            cursorIndex = cell.coerceIn(0, (totalCells() - 1).coerceAtLeast(0))
            pickerFocus = PickerFocus.GRID
            return
        }
        if (allowCustom && intent.hasExtra(EXTRA_INITIAL_CUSTOM_ARGB)) {
            val rgb = intent.getIntExtra(EXTRA_INITIAL_CUSTOM_ARGB, 0)
            val r = Color.red(rgb)
            val g = Color.green(rgb)
            val b = Color.blue(rgb)
            // Each channel becomes three zero-padded digits, so 0xFF8040C8 gives "128064200" and
            // the buffer starts full.
            typedDigits = "%03d%03d%03d".format(r, g, b)
            pickerFocus = PickerFocus.CUSTOM
            return
        }
        cursorIndex = 0
        pickerFocus = PickerFocus.GRID
    }

    private fun totalCells(): Int = (if (allowNone) 1 else 0) + colors.size

    /** Returns the palette color index that lives at flat cell [cellIndex], or -1
     *  for the "× none" cell when allowNone. */
    private fun presetIndexAt(cellIndex: Int): Int =
        if (allowNone) cellIndex - 1 else cellIndex

    private fun render() {
        val total = totalCells()
        // Frames past the last real cell stay INVISIBLE rather than GONE, so they keep their
        // weighted width and a partly filled last row lines up with the rows above. For example,
        // 13 cells make 3 rows of 5 frames, and the last 2 frames are hidden.
        cellFrames.forEachIndexed { idx, frame ->
            if (idx >= total) { frame.visibility = View.INVISIBLE; return@forEachIndexed }
            frame.visibility = View.VISIBLE
            val isCursor = (pickerFocus == PickerFocus.GRID && idx == cursorIndex)
            // 0 is transparent. The white shows only in the gap between the 28dp swatch and the
            // 34dp frame.
            val highlight = if (isCursor) Color.WHITE else 0
            frame.setBackgroundColor(highlight)
            val swatch = cellSwatches[idx]
            if (allowNone && idx == 0) {
                // fixed "× none" look — dark grey swatch with a × glyph
                swatch.text = "×"
                swatch.setTextColor(Palette.GRAY_DIM)
                swatch.setBackgroundColor(NONE_CELL_COLOR)
            } else {
                swatch.text = ""
                // The swatch shows a pastelized color, but the caption hex and the returned ARGB
                // use the raw colors entry.
                swatch.setBackgroundColor(Palette.pastelize(colors[presetIndexAt(idx)]))
            }
        }

        // The caption follows cursorIndex even while focus is on the custom row.
        captionView.text = captionFor(cursorIndex)

        if (allowCustom) {
            // Padding to 9 keeps the fixed substrings valid for a partial buffer. "12" becomes
            // "12_______".
            val padded = typedDigits.padEnd(9, '_')
            val r = padded.substring(0, 3)
            val g = padded.substring(3, 6)
            val b = padded.substring(6, 9)
            customRowView.text = "RGB: R:$r G:$g B:$b"
            customRowView.setTextColor(if (pickerFocus == PickerFocus.CUSTOM) Color.WHITE else Palette.GRAY_DIM)
            // Live preview of the running color (treats incomplete fields as 0).
            val rr = padded.substring(0, 3).toIntOrNull() ?: 0
            val gg = padded.substring(3, 6).toIntOrNull() ?: 0
            val bb = padded.substring(6, 9).toIntOrNull() ?: 0
            customPreview.setBackgroundColor(
                Color.rgb(rr.coerceIn(0, 255), gg.coerceIn(0, 255), bb.coerceIn(0, 255))
            )
            hintBar.setText("type RRRGGGBBB · ↑↓←→ move · ok pick")
        } else {
            hintBar.setText("↑↓←→ move · ok pick")
        }

        scrollToFocus()
    }

    private fun scrollToFocus() {
        val target = if (pickerFocus == PickerFocus.CUSTOM) {
            customRowContainer?.top
        } else {
            val rowIdx = cursorIndex / GRID_COLS
            // Row tops are relative to gridContainer, so its own top is added to get a ScrollView
            // offset. The custom row is a direct child of gridPage and needs no offset.
            rowContainers.getOrNull(rowIdx)?.let { gridContainer.top + it.top }
        } ?: return
        scrollView.post { scrollView.smoothScrollTo(0, target) }
    }

    private fun captionFor(cellIndex: Int): String {
        if (allowNone && cellIndex == 0) return noneLabel
        val idx = presetIndexAt(cellIndex)
        val argb = colors.getOrNull(idx) ?: return ""
        // Alpha is masked off for display. 0xFFC5B1DA shows as "#C5B1DA".
        val hex = "#%06X".format(argb and 0xFFFFFF)
        val label = labels?.getOrNull(idx)
        return if (label != null) "$label   $hex" else hex
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Digits: 0..9 → KEYCODE_0..KEYCODE_9 = 7..16.
        if (allowCustom && keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
            // Extra digits past nine are ignored. Any digit moves focus to the custom row, even
            // from the grid.
            if (typedDigits.length < 9) typedDigits += event.number
            pickerFocus = PickerFocus.CUSTOM
            render()
            return true
        }
        when (keyCode) {
            // Left and Right are ignored while the custom row has focus.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (pickerFocus == PickerFocus.GRID) moveCursor(-1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (pickerFocus == PickerFocus.GRID) moveCursor(1)
            KeyEvent.KEYCODE_DPAD_UP -> movePickerFocusUp()
            KeyEvent.KEYCODE_DPAD_DOWN -> movePickerFocusDown()
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> confirm()
            KeyEvent.KEYCODE_BACK -> {
                // BACK clears the buffer without changing focus. Only a second BACK on an empty
                // buffer cancels.
                if (typedDigits.isNotEmpty()) {
                    typedDigits = ""
                    render()
                } else {
                    setResult(RESULT_CANCELED)
                    finish()
                }
            }
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    private fun moveCursor(delta: Int) {
        // Any cursor move discards typed digits. Otherwise confirm() would commit the typed color
        // instead of the highlighted cell, because it checks the buffer first.
        typedDigits = ""
        val total = totalCells()
        if (total == 0) return
        // Clamping means Up on the first row lands on cell 0, and Down into a short last row lands
        // on the last cell.
        cursorIndex = (cursorIndex + delta).coerceIn(0, total - 1)
        render()
    }

    private fun movePickerFocusUp() {
        when (pickerFocus) {
            PickerFocus.GRID -> moveCursor(-GRID_COLS)
            PickerFocus.CUSTOM -> {
                // Leaving the custom row discards a partial or complete entry.
                typedDigits = ""; pickerFocus = PickerFocus.GRID
            }
        }
        render()
    }

    private fun movePickerFocusDown() {
        when (pickerFocus) {
            PickerFocus.GRID -> {
                // This is the first flat index of the bottom row. With 13 cells it is (12 / 5) * 5
                // = 10, so cursors 10..12 move into the custom row when allowed, or stay put when
                // not.
                val lastRowStart = ((totalCells() - 1).coerceAtLeast(0) / GRID_COLS) * GRID_COLS
                if (cursorIndex < lastRowStart) {
                    moveCursor(GRID_COLS)
                } else if (allowCustom) {
                    pickerFocus = PickerFocus.CUSTOM
                    render()
                }
            }
            PickerFocus.CUSTOM -> {
                // already at the bottom
                render()
            }
        }
    }

    private fun confirm() {
        // A non-empty buffer overrides the grid selection whatever the focus is. With fewer than 9
        // digits parseCustomRgb() returns null, so OK does nothing.
        if (typedDigits.isNotEmpty()) {
            parseCustomRgb()?.let { finishWithCustom(it) }
            return
        }
        when (pickerFocus) {
            PickerFocus.GRID -> {
                if (allowNone && cursorIndex == 0) finishWithNone()
                else finishWithPreset(presetIndexAt(cursorIndex))
            }
            PickerFocus.CUSTOM -> { /* nothing typed yet */ }
        }
    }

    private fun parseCustomRgb(): Int? {
        if (typedDigits.length < 9) return null
        // Three digits allow values up to 999, so each channel is clamped. "999000300" gives
        // rgb(255, 0, 255).
        val r = typedDigits.substring(0, 3).toInt().coerceIn(0, 255)
        val g = typedDigits.substring(3, 6).toInt().coerceIn(0, 255)
        val b = typedDigits.substring(6, 9).toInt().coerceIn(0, 255)
        return Color.rgb(r, g, b)
    }

    private fun finishWithNone() {
        setResult(
            RESULT_OK,
            Intent().putExtra(EXTRA_RESULT_IS_NONE, true)
        )
        finish()
    }

    private fun finishWithPreset(index: Int) {
        // index comes from presetIndexAt(), so with allowNone it is one less than the flat cursor.
        val argb = colors[index]
        setResult(
            RESULT_OK,
            Intent()
                .putExtra(EXTRA_RESULT_IS_NONE, false)
                .putExtra(EXTRA_RESULT_INDEX, index)
                .putExtra(EXTRA_RESULT_ARGB, argb)
        )
        finish()
    }

    private fun finishWithCustom(argb: Int) {
        setResult(
            RESULT_OK,
            Intent()
                .putExtra(EXTRA_RESULT_IS_NONE, false)
                .putExtra(EXTRA_RESULT_INDEX, -1)
                .putExtra(EXTRA_RESULT_ARGB, argb)
        )
        finish()
    }

    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
