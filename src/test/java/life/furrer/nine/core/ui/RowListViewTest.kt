package life.furrer.nine.core.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import life.furrer.l9.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RowListViewTest {

    /** Every third row, from the first, is a header that can't be selected. */
    private class Rows(var count: Int) : RowBinder {
        val selected = mutableSetOf<Int>()
        override fun rowCount() = count
        override fun isSelectable(index: Int) = index % 3 != 0
        override fun createRowView(context: Context): View = TextView(context)
        override fun rowHeight(index: Int) = 40
        override fun bind(view: View, index: Int, selected: Boolean) {
            if (selected) this.selected += index else this.selected -= index
        }
    }

    @Test
    fun keepsASelectableRowSelectedAndAttachesOnlyRowsNearTheViewport() {
        val rows = Rows(30)
        val list = RowListView(app)
        list.setBinder(rows)
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 320, 120)
        assertEquals(1, list.getSelectedIndex())
        assertTrue(list.childCount in 3 until 30)

        list.moveSelection(1)
        list.moveSelection(1)
        assertEquals(4, list.getSelectedIndex())
        assertEquals(setOf(4), rows.selected)
        assertTrue(list.canMoveSelection(-1))

        list.setSelectedIndex(27)
        assertEquals(28, list.getSelectedIndex())
        list.moveSelection(1)
        list.moveSelection(1)
        assertEquals(29, list.getSelectedIndex())
        assertFalse(list.canMoveSelection(1))

        rows.count = 4
        list.notifyDataChanged()
        assertEquals(2, list.getSelectedIndex())
    }
}
