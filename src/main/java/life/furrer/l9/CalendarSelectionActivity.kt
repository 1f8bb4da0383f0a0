/*
 * Shows a full-screen list of device calendars with a checkbox on each row, driven only by keypad
 * keys. If READ_CALENDAR is missing, onCreate requests it, and the result callback then loads
 * calendars and rebuilds the rows. The state is the calendar list, the set of selected ids, one
 * TextView per calendar in the same order, and a selectedIndex cursor. buildRows creates views
 * when the list changes, while render only updates text, color, underline and scroll position, so
 * the calls must run in the order loadCalendars, buildRows, render. Each toggle writes the whole
 * selection to CalendarRepository straight away.
 */
package life.furrer.l9

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import life.furrer.nine.core.ui.Palette
import life.furrer.nine.core.ui.applyConfiguredTheme
import life.furrer.nine.core.ui.hideStatusBar
import life.furrer.nine.core.util.KeyRouter
import life.furrer.nine.core.util.NineAction

private const val REQUEST_CALENDAR_PERMISSION = 100

private const val ROW_SIDE_PADDING = 28

class CalendarSelectionActivity : Activity() {
    private lateinit var scrollView: ScrollView
    private lateinit var rowContainer: LinearLayout
    private var selectedIndex = 0
    private var calendars: List<CalendarInfo> = emptyList()
    private var selected: MutableSet<Long> = mutableSetOf()
    private val rows = mutableListOf<TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyConfiguredTheme()

        rowContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scrollView = ScrollView(this).apply {
            addView(rowContainer)
            isFocusable = false
            isFocusableInTouchMode = false
            // Blocking descendant focus means the D-pad highlight moves through onKeyDown and
            // selectedIndex rather than through view focus.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        setContentView(scrollView)
        hideStatusBar()

        if (CalendarRepository.hasPermission(this)) {
            loadCalendars()
        } else {
            requestPermissions(arrayOf(Manifest.permission.READ_CALENDAR), REQUEST_CALENDAR_PERMISSION)
        }
        // While the permission request is still pending, calendars is empty, so this shows the
        // "permission denied" placeholder until onRequestPermissionsResult rebuilds the rows.
        buildRows()
        render()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideStatusBar()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CALENDAR_PERMISSION) {
            // This runs whether the permission was granted or denied; on denial queryCalendars
            // returns an empty list and the placeholder row appears.
            loadCalendars()
            buildRows()
            render()
        }
    }

    private fun loadCalendars() {
        calendars = CalendarRepository.queryCalendars(this)
        // With no saved choice, every calendar starts checked, matching the default in
        // queryUpcomingEvents.
        selected = (CalendarRepository.getSelectedCalendarIds(this) ?: calendars.map { it.id }.toSet()).toMutableSet()
    }

    private fun buildRows() {
        rowContainer.removeAllViews()
        rows.clear()
        if (calendars.isEmpty()) {
            rowContainer.addView(TextView(this).apply {
                text = if (CalendarRepository.hasPermission(this@CalendarSelectionActivity)) "No calendars found" else "Calendar permission denied"
                textSize = 24f
                setTextColor(Palette.GRAY_DIM)
                setPadding(ROW_SIDE_PADDING, 30, ROW_SIDE_PADDING, 30)
            })
            return
        }

        // Rows are created empty and render fills in their text; rows[i] always matches
        // calendars[i].
        calendars.forEach { _ ->
            val row = TextView(this).apply {
                textSize = 26f
                setPadding(ROW_SIDE_PADDING, 26, ROW_SIDE_PADDING, 26)
            }
            rows += row
            rowContainer.addView(row)
        }
    }

    private fun render() {
        calendars.forEachIndexed { index, calendar ->
            val row = rows[index]
            row.text = "${if (calendar.id in selected) "[x]" else "[ ]"} ${calendar.displayName}"
            val isSelected = index == selectedIndex
            row.setTextColor(if (isSelected) Color.WHITE else Palette.GRAY_DIM)
            // The underline is set or cleared as a single flag bit, so the row's other paint flags
            // are kept.
            row.paintFlags = if (isSelected) row.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            else row.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        }
        rows.getOrNull(selectedIndex)?.let { row ->
            scrollView.post { scrollView.smoothScrollTo(0, row.top) }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // When only the placeholder is shown, Back closes the screen and every other key goes to
        // default handling.
        if (rows.isEmpty()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) { finish(); return true }
            return super.onKeyDown(keyCode, event)
        }
        val action = KeyRouter.map(keyCode, event.number)
        return when {
            action == NineAction.Up -> {
                // The index wraps: Up on row 0 of 4 gives (0 - 1 + 4) % 4 = 3.
                selectedIndex = (selectedIndex - 1 + rows.size) % rows.size
                render(); true
            }
            action == NineAction.Down -> {
                selectedIndex = (selectedIndex + 1) % rows.size
                render(); true
            }
            action == NineAction.Select -> { toggleSelected(); true }
            keyCode == KeyEvent.KEYCODE_BACK -> { finish(); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    private fun toggleSelected() {
        val calendar = calendars.getOrNull(selectedIndex) ?: return
        if (calendar.id in selected) selected.remove(calendar.id) else selected.add(calendar.id)
        // An emptied set is saved as an empty array, which hides all events rather than falling
        // back to all calendars.
        CalendarRepository.setSelectedCalendarIds(this, selected)
        render()
    }
}
