package life.furrer.nine.core.ui

import android.content.Context
import android.util.SparseArray
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

/**
 * A lightweight, virtualized, scrollable list of [RowBinder] rows on a plain
 * [ViewGroup].
 *
 * Scrolling is manual pixel scrolling: selection moves one item at a time and the
 * viewport follows with a one-item margin so the next item is peeked. Only the rows
 * inside (and just around) the viewport are attached.
 *
 * Selection is always kept on a [RowBinder.isSelectable] item.
 */
class RowListView(context: Context) : ViewGroup(context) {

    private var binder: RowBinder? = null

    private var selectedIndex = 0
    private var scrollOffsetPx = 0

    private var viewportWidthPx = 0
    private var viewportHeightPx = 0

    /** Cumulative content tops; [rowTopsPx][i] is row [i]'s top, last entry the total height. */
    private var rowTopsPx = IntArray(1)

    /**
     * Filled only by refreshRows and emptied by recycleAll, so every recycled view came from the
     * current binder.
     */
    private val recycledViews = ArrayDeque<View>()

    /** Currently attached row views, keyed by list index. */
    private val activeViews = SparseArray<View>()

    /** Supplies the row data and view factory; resets scroll and selection. */
    fun setBinder(binder: RowBinder) {
        this.binder = binder
        // Old views are dropped before any rebinding, so rows built by the previous binder's
        // createRowView are never handed to the new binder.
        recycleAll()
        selectedIndex = nearestSelectableIndex(0)
        scrollOffsetPx = 0
        recomputeRowTops()
        refreshRows()
    }

    /** Currently selected row index. */
    fun getSelectedIndex(): Int = selectedIndex

    /** Number of rows supplied by the current binder (0 when none is set). */
    fun rowCount(): Int = binder?.rowCount() ?: 0

    /** Moves selection to the first selectable row and scrolls to the top. */
    fun selectFirstSelectable() {
        selectedIndex = nearestSelectableIndex(0)
        recomputeRowTops()
        scrollToKeepSelectionVisible()
        refreshRows()
    }

    /** Moves selection to the last selectable row and scrolls to the bottom. */
    fun selectLastSelectable() {
        selectedIndex = nearestSelectableIndex((rowCount() - 1).coerceAtLeast(0))
        recomputeRowTops()
        scrollToKeepSelectionVisible()
        refreshRows()
    }

    /**
     * Call after the underlying data changed (e.g. a query filter): clamps the
     * selection into range — moving off a row that is no longer selectable — then
     * rebuilds the row offsets, scrolls to keep the selection visible, and rebinds
     * the visible rows.
     */
    fun notifyDataChanged() {
        val count = rowCount()
        // Clamping first keeps the search inside the shrunken list. With 10 rows cut to 4, a
        // selection of 7 becomes 3, and the search goes forward, then back, from there. With 0
        // rows it becomes 0.
        selectedIndex = selectedIndex.coerceIn(0, (count - 1).coerceAtLeast(0))
        selectedIndex = nearestSelectableIndex(selectedIndex)
        recomputeRowTops()
        scrollToKeepSelectionVisible()
        refreshRows()
    }

    /**
     * Moves selection one step in [direction] (+1 = down, -1 = up), skipping
     * non-selectable rows, then scrolls to keep the new selection visible.
     */
    fun moveSelection(direction: Int) {
        val bound = binder ?: return
        val count = bound.rowCount()
        if (count == 0) return
        var next = selectedIndex
        while (true) {
            next += direction
            // The list does not wrap: at either end the selection stays where it was and nothing
            // is recomputed.
            if (next < 0 || next >= count) return // walked off the list: no move
            if (bound.isSelectable(next)) break
        }
        selectedIndex = next
        recomputeRowTops()
        scrollToKeepSelectionVisible()
        refreshRows()
    }

    /**
     * Selects the nearest selectable row at or below [index] (clamped), then
     * scrolls to keep it visible — the absolute-position analogue of
     * [moveSelection].
     */
    fun setSelectedIndex(index: Int) {
        val count = rowCount()
        if (count == 0) return
        // coerceIn throws on an empty range (count - 1 < 0), which is why count == 0 returns early
        // above.
        selectedIndex = nearestSelectableIndex(index.coerceIn(0, count - 1))
        recomputeRowTops()
        scrollToKeepSelectionVisible()
        refreshRows()
    }

    /**
     * True when [moveSelection] in [direction] would actually move (there is a
     * selectable row that way), without mutating anything.
     */
    fun canMoveSelection(direction: Int): Boolean {
        val bound = binder ?: return false
        val count = bound.rowCount()
        var next = selectedIndex
        while (true) {
            next += direction
            // With no rows, the first step already leaves the range, so this returns false.
            if (next < 0 || next >= count) return false
            if (bound.isSelectable(next)) return true
        }
    }

    /**
     * Returns [from] clamped into the range of valid indices if it is itself
     * selectable; otherwise advances forward to the first selectable row at or
     * after it, falling back to the last one before it, and finally to the
     * clamped index when no row in the list is selectable.
     */
    private fun nearestSelectableIndex(from: Int): Int {
        // With no binder or no rows, [from] comes back unclamped; scrolling and refreshRows skip
        // empty lists, so the value is not used to index.
        val bound = binder ?: return from
        val count = bound.rowCount()
        if (count == 0) return from
        val start = from.coerceIn(0, count - 1)
        if (bound.isSelectable(start)) return start
        // Forward: the next selectable row after (or including) start.
        var forward = start
        while (forward < count) {
            if (bound.isSelectable(forward)) return forward
            forward++
        }
        // Backward: the nearest selectable row before start.
        var backward = start
        while (backward >= 0) {
            if (bound.isSelectable(backward)) return backward
            backward--
        }
        // Reached only when no row is selectable, so the selection can then rest on a
        // non-selectable row.
        return start
    }

    /**
     * Truncates toward zero: 17 dp at density 2.75 is 46.75, which becomes 46 px.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    /** Rebuilds the cumulative content tops from the binder's row heights. */
    private fun recomputeRowTops() {
        val bound = binder
        val count = bound?.rowCount() ?: 0
        // count + 1 entries, with tops[0] = 0. Heights 48, 24 and 48 dp at density 2 give [0, 96,
        // 144, 240]; the total is 240 px.
        val tops = IntArray(count + 1)
        for (i in 0 until count) {
            // When the binder is null, count is 0 and this loop never runs, so bound is non-null
            // here.
            tops[i + 1] = tops[i] + dp(bound!!.rowHeight(i))
        }
        rowTopsPx = tops
    }

    /** Top offset of row [index] in content coordinates. */
    private fun rowTop(index: Int): Int = rowTopsPx[index]

    /** Bottom offset of row [index] in content coordinates. */
    private fun rowBottom(index: Int): Int = rowTopsPx[index + 1]

    /** Total height of all rows, in pixels. */
    private fun totalContentHeightPx(): Int = rowTopsPx[rowTopsPx.size - 1]

    /**
     * Adjusts [scrollOffsetPx] so the selected row plus a one-row margin above and
     * below stay inside the viewport, clamped to the scrollable range. The bottom
     * margin is applied first, then the top margin, and finally the selected row's
     * own bottom is brought into view, so it wins over the margins when space is short.
     */
    private fun scrollToKeepSelectionVisible() {
        // Before the first layout the viewport height is unknown; onLayout calls this again once
        // it is set.
        if (viewportHeightPx == 0) return
        val count = rowCount()
        if (count == 0) return
        // A one-row margin keeps the selected row from sitting fully on the edge;
        // clamped to the row range so it never references a nonexistent row.
        val topRow = (selectedIndex - 1).coerceAtLeast(0)
        val bottomRow = (selectedIndex + 1).coerceAtMost(count - 1)
        val previewTop = rowTop(topRow)
        val previewBottom = rowBottom(bottomRow)

        // With 100 px rows, a 300 px viewport, offset 0 and row 5 selected: previewBottom is 700,
        // so the offset becomes 400, and rows 4 to 6 fill the viewport.
        if (previewBottom - scrollOffsetPx > viewportHeightPx) {
            scrollOffsetPx = previewBottom - viewportHeightPx
        }
        if (previewTop < scrollOffsetPx) {
            scrollOffsetPx = previewTop
        }
        // In a viewport shorter than three rows the top margin can push the selection out. At 150
        // px, row 5 gives 550, then 400, then 450 here, so the selected row's bottom sits on the
        // viewport edge.
        if (rowBottom(selectedIndex) - scrollOffsetPx > viewportHeightPx) {
            scrollOffsetPx = rowBottom(selectedIndex) - viewportHeightPx
        }

        // When the content is shorter than the viewport, maxScroll is 0 and the list stays pinned
        // to the top.
        val maxScroll = (totalContentHeightPx() - viewportHeightPx).coerceAtLeast(0)
        scrollOffsetPx = scrollOffsetPx.coerceIn(0, maxScroll)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        viewportWidthPx = right - left
        viewportHeightPx = bottom - top
        // Layout is the first point where the viewport size is known. Each size change re-clamps
        // the offset against the new height.
        scrollToKeepSelectionVisible()
        refreshRows()
    }

    /**
     * Attaches views to every row that intersects the viewport (plus a small
     * overscan), recycles views that scrolled out, and rebinds + lays out every
     * attached row at its scrolled top.
     */
    private fun refreshRows() {
        val bound = binder ?: return recycleAll()
        val count = bound.rowCount()
        if (count == 0 || viewportHeightPx == 0) return recycleAll()

        // Rows whose vertical band overlaps [scrollOffsetPx, scrollOffsetPx + viewportHeightPx).
        var firstVisible = 0
        // Stops at count - 1, so firstVisible stays a valid row even when the offset lies past the
        // content.
        while (firstVisible < count - 1 && rowBottom(firstVisible) <= scrollOffsetPx) firstVisible++
        var lastVisible = firstVisible
        while (lastVisible < count - 1 && rowTop(lastVisible + 1) < scrollOffsetPx + viewportHeightPx) {
            lastVisible++
        }

        // Overscan by two rows on each side so rows just outside the viewport
        // stay attached.
        val keepFirst = (firstVisible - OVERSCAN_ROWS).coerceAtLeast(0)
        val keepLast = (lastVisible + OVERSCAN_ROWS).coerceAtMost(count - 1)

        // Remove views that scrolled out of the keep window.
        val stale = ArrayList<Int>()
        for (i in 0 until activeViews.size()) {
            val index = activeViews.keyAt(i)
            if (index < keepFirst || index > keepLast) stale.add(index)
        }
        for (index in stale) {
            val view = activeViews[index]
            activeViews.remove(index)
            removeView(view)
            recycledViews.addLast(view)
        }

        // Attach, bind, and lay out every row in the keep window.
        for (index in keepFirst..keepLast) {
            var view = activeViews[index]
            if (view == null) {
                // Views carry no index, so any recycled view can serve; it is rebound just below.
                view = recycledViews.removeLastOrNull() ?: bound.createRowView(context)
                addView(view)
                activeViews.put(index, view)
            }
            // Every kept row is rebound on each refresh, not only new ones, so the previously
            // selected row loses its highlight.
            bound.bind(view, index, index == selectedIndex)

            val top = rowTop(index) - scrollOffsetPx
            val bottom = rowBottom(index) - scrollOffsetPx
            // The row height comes from the binder, not the view's content; the view is forced
            // into exactly that band.
            view.measure(
                MeasureSpec.makeMeasureSpec(viewportWidthPx, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY),
            )
            // Overscan rows get tops above 0 or below the viewport height, so they sit attached
            // but off-screen.
            view.layout(0, top, viewportWidthPx, bottom)
        }

        invalidate()
    }

    /** Detaches all active views and empties the recycler. */
    private fun recycleAll() {
        for (i in 0 until activeViews.size()) {
            removeView(activeViews.valueAt(i))
        }
        activeViews.clear()
        recycledViews.clear()
    }

    private companion object {
        /** Rows kept attached above and below the visible band. */
        const val OVERSCAN_ROWS = 2
    }
}
