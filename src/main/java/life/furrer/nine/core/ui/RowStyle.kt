package life.furrer.nine.core.ui

import android.graphics.Paint
import android.widget.TextView

/** Row title color: white when selected, dim gray otherwise. */
private const val COLOR_SELECTED = Palette.WHITE
/**
 * The same gray as ROW and META in applyRole, so an unselected row keeps its base color.
 */
private const val COLOR_UNSELECTED = Palette.GRAY_DIM

/**
 * Applies the single source of truth for row-title selection styling: when
 * [selected], white color plus a solid underline; otherwise dim gray with
 * no underline. Both [COLOR_SELECTED]/[COLOR_UNSELECTED] and the underline flag
 * are owned here so every bindable row shows the same selection treatment.
 */
fun TextView.applyRowSelectionStyle(selected: Boolean) {
    setTextColor(if (selected) COLOR_SELECTED else COLOR_UNSELECTED)
    // Underline marks the selected row.
    paintFlags = if (selected) {
        // Only the underline bit is toggled; other paint flags set on the view are kept.
        paintFlags or Paint.UNDERLINE_TEXT_FLAG
    } else {
        paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
    }
}
