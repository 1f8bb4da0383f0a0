package life.furrer.nine.core.ui

import android.widget.TextView

/**
 * Single source of truth for each launcher text role's size / color.
 * Applies [role] to this text view: its size, color, and any tracking.
 */
fun TextView.applyRole(role: TextRole) {
    // The textSize property is in sp, so sizes follow the user's font scale. Only SECTION sets
    // letterSpacing, so a view restyled from SECTION to another role keeps its 0.11 tracking.
    when (role) {
        TextRole.TITLE -> {
            // Title / app names: 24sp, solid white #FFFFFFFF.
            textSize = 24f
            setTextColor(Palette.WHITE)
        }
        TextRole.ROW -> {
            // Selectable list rows: 16sp, dim gray #FF8A8A8A. Selection shows
            // as an underline (applyRowSelectionStyle), not a brighter color.
            textSize = 16f
            // applyRowSelectionStyle overwrites this color whenever a row is bound; keep both
            // grays equal.
            setTextColor(Palette.GRAY_DIM)
        }
        TextRole.META -> {
            // Secondary detail lines: 13 sp, the same dim gray #FF8A8A8A as ROW.
            textSize = 13f
            setTextColor(Palette.GRAY_DIM)
        }
        TextRole.SECTION -> {
            // Section dividers: 11sp, dim gray #FF666666 with caps
            // tracking (~1.2px at 11sp).
            textSize = 11f
            setTextColor(Palette.GRAY_MUTED)
            // letterSpacing is in em; ~1.2px tracking / 11sp font size ≈ 0.11em.
            letterSpacing = 0.11f
        }
        TextRole.HINT -> {
            // "nothing here" / filtered-empty text: 11sp, dark gray #FF4D4D4D.
            textSize = 11f
            setTextColor(Palette.GRAY_FAINT)
        }
    }
}
