package life.furrer.nine.core.ui

import android.content.Context
import android.view.View

/** Binds list rows to their data. */
interface RowBinder {
    /**
     * Valid row indices run from 0 until rowCount().
     */
    fun rowCount(): Int

    /** Whether the row at [index] can be selected; true by default. */
    fun isSelectable(index: Int): Boolean = true

    /** Creates a row view. */
    fun createRowView(context: Context): View

    /**
     * Height is asked per index, so rows may differ in height.
     */
    fun rowHeight(index: Int): Int

    /** Fills [view] with the data of row [index]. */
    fun bind(view: View, index: Int, selected: Boolean)
}
