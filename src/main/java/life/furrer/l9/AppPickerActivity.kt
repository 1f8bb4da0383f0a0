/*
 * Shows a full-screen list of installed apps, filtered by a search field as the user types and
 * navigated only by key events. The user either picks an app, which is returned to the caller or
 * launched directly, or picks an optional clear row. rebuildRows turns the loaded apps into the
 * parallel rows and rowIsHidden lists, and render paints them. Every key passes through
 * dispatchKeyEvent, which checks in order the menu sheet, a swallowed key-up, Back, the star key,
 * the search field and then list navigation. The star key opens a menu sheet whose rename, hide
 * and show-hidden actions write through AppRepository and then reload and rebuild the list.
 */
package life.furrer.l9

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import life.furrer.nine.core.ui.MenuItem
import life.furrer.nine.core.ui.MenuSheet
import life.furrer.nine.core.ui.Palette
import life.furrer.nine.core.ui.SearchField
import life.furrer.nine.core.ui.applyConfiguredTheme
import life.furrer.nine.core.ui.hideStatusBar
import life.furrer.nine.core.util.KeyRouter
import life.furrer.nine.core.util.NineAction
import life.furrer.nine.core.util.StringMatch

class AppPickerActivity : Activity() {

    private lateinit var searchField: SearchField
    private lateinit var rowContainer: LinearLayout
    private lateinit var noMatchesLabel: TextView
    private lateinit var scrollView: ScrollView
    private lateinit var menuSheet: MenuSheet

    /**
     * Holds the full list loaded from AppRepository for the current showHidden setting.
     * refreshApps replaces it; the search filter never changes it.
     */
    private var apps: List<AppEntry> = emptyList()
    private var showHidden = false
    /**
     * Holds the apps that match the current query. When allowClear is set, visibleApps[i] belongs
     * to rows[i + 1] because the clear row takes rows[0].
     */
    private var visibleApps: List<AppEntry> = emptyList()
    /**
     * Indexes rows, clear row included, not visibleApps. rebuildRows clamps it and moveSelection
     * wraps it.
     */
    private var selectedIndex = 0
    /**
     * rows and rowIsHidden are always appended together, so they stay the same length and share
     * one index.
     */
    private val rows = mutableListOf<TextView>()
    private val rowIsHidden = mutableListOf<Boolean>()

    /**
     * The star menu opens only on a key-up whose key-down was recorded here. A stray release that
     * arrives without its press is therefore ignored.
     */
    private val seenKeyDowns = mutableSetOf<Int>()
    /**
     * Holds the key code whose down event went to the menu sheet. If that key closes the sheet,
     * its later up event is dropped instead of reaching the list.
     */
    private var menuConsumedKeyUp: Int? = null

    private var allowClear = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyConfiguredTheme()
        // The initializer of launchDirectly runs at construction, before onCreate, so the value
        // set here is not overwritten.
        launchDirectly = intent.getBooleanExtra(EXTRA_LAUNCH_DIRECTLY, false)
        allowClear = intent.getBooleanExtra(EXTRA_ALLOW_CLEAR, false)
        apps = AppRepository.queryInstalledApps(this, showHidden)

        searchField = SearchField(this).apply {
            // Any change to the query rebuilds every row from apps.
            onQueryChanged = { rebuildRows() }
            // In launch-directly mode, leaving the search restarts the picker with a fresh field.
            onDeactivated = { if (launchDirectly) restartFresh() }
            editText.apply {
                textSize = 16f
                setTextColor(Color.WHITE)
                setHintTextColor(Palette.GRAY_DIM)
                hint = "Type to search"
                setPadding(28, 20, 28, 10)
            }
        }
        noMatchesLabel = TextView(this).apply {
            text = "No matches"
            textSize = 16f
            setTextColor(Palette.GRAY_DIM)
            setPadding(28, 10, 28, 10)
            visibility = View.GONE
        }
        rowContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        // The list never takes focus; navigation goes through dispatchKeyEvent.
        scrollView = ScrollView(this).apply {
            addView(rowContainer)
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(searchField.editText)
            addView(noMatchesLabel)
            // A height of 0 with weight 1 lets the list fill whatever space the field and the
            // label leave.
            addView(
                scrollView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )
        }

        menuSheet = MenuSheet(this)
        val root = FrameLayout(this).apply {
            addView(
                content,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            // The sheet is added after the content, so it draws on top of the content when shown.
            addView(
                menuSheet,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
        setContentView(root)
        hideStatusBar()
        // Runs after setContentView, so the rows are built into views that already exist.
        rebuildRows()
    }

    override fun onPause() {
        super.onPause()
        // A key held while the activity pauses cannot later pair with a release and open the menu.
        seenKeyDowns.clear()
        searchField.onPause()
    }

    // Also re-hides the status bar whenever focus returns.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            searchField.onWindowFocusGained()
            hideStatusBar()
        }
    }

    private var launchDirectly = false

    // Replaces this activity with a new instance in launch-directly mode, without animations.
    private fun restartFresh() {
        // The new intent sets only EXTRA_LAUNCH_DIRECTLY, so the fresh instance has no clear row.
        finish()
        overridePendingTransition(0, 0)
        startActivity(
            Intent(this, AppPickerActivity::class.java)
                .putExtra(EXTRA_LAUNCH_DIRECTLY, true)
        )
        overridePendingTransition(0, 0)
    }

    private fun rebuildRows() {
        // The filter applies only to apps, so the clear pseudo-row below is added whatever the
        // query.
        visibleApps = apps.filter { StringMatch.matchesName(it.displayLabel, searchField.query) }
        rowContainer.removeAllViews()
        rows.clear()
        rowIsHidden.clear()
        // Adding the clear row first puts it at rows[0], which selectedAppOrNull and
        // confirmSelection rely on.
        if (allowClear) {
            addPseudoRow(intent.getStringExtra(EXTRA_CLEAR_LABEL) ?: "Clear this slot")
        }
        val textSize = AppRepository.getBrowseFontSize(this)
        visibleApps.forEach { app ->
            val row = TextView(this).apply {
                text = app.displayLabel
                this.textSize = textSize.toFloat()
                setPadding(ROW_SIDE_PADDING, 3, ROW_SIDE_PADDING, 3)
            }
            rows.add(row)
            rowIsHidden.add(app.hidden)
            rowContainer.addView(row)
        }
        // The label shows only for a non-empty query with no matching apps, even when the clear
        // row is still listed.
        noMatchesLabel.visibility =
            if (searchField.query.isNotEmpty() && visibleApps.isEmpty()) View.VISIBLE else View.GONE

        // Keeps the previous selection where possible. For example, index 7 with 3 rows becomes 2,
        // and with no rows coerceIn(0, 0) gives 0.
        selectedIndex = selectedIndex.coerceIn(0, (rows.size - 1).coerceAtLeast(0))
        render()
    }

    /**
     * The divider view is not added to rows, so it can never be selected and does not shift
     * indices.
     */
    private fun addPseudoRow(text: String) {
        val row = TextView(this).apply {
            this.text = text
            textSize = AppRepository.getBrowseFontSize(this@AppPickerActivity).toFloat()
            setPadding(ROW_SIDE_PADDING, 3, ROW_SIDE_PADDING, 3)
        }
        rows.add(row)
        rowIsHidden.add(false)
        rowContainer.addView(row)
        val divider = View(this).apply {
            setBackgroundColor(DIVIDER_GREY)
        }
        rowContainer.addView(
            divider,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2).apply {
                setMargins(ROW_SIDE_PADDING, 12, ROW_SIDE_PADDING, 12)
            }
        )
    }

    /**
     * Colours the selected row white and underlined, hidden apps fainter than the rest. The
     * underline bit is set or cleared so that other paint flags survive.
     */
    private fun render() {
        rows.forEachIndexed { index, row ->
            val selected = index == selectedIndex
            row.setTextColor(
                when {
                    selected -> Color.WHITE
                    rowIsHidden.getOrNull(index) == true -> Palette.GRAY_FAINT
                    else -> Palette.GRAY_DIM
                }
            )
            row.paintFlags = if (selected) {
                row.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            } else {
                row.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
            }
        }
        // Posting defers the scroll until layout has run, so row.top is valid for rows that were
        // just added.
        rows.getOrNull(selectedIndex)?.let { row ->
            scrollView.post { scrollView.smoothScrollTo(0, row.top) }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While the sheet is open, every event is consumed. Only key-downs are forwarded, and each
        // one's code is recorded so its key-up is dropped.
        if (menuSheet.isShowing()) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                menuSheet.handleKeyDown(event.keyCode, event)
                menuConsumedKeyUp = event.keyCode
            }
            return true
        }
        if (event.action == KeyEvent.ACTION_UP && event.keyCode == menuConsumedKeyUp) {
            menuConsumedKeyUp = null
            return true
        }
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // The search field receives a fallback that uses the normal dispatch. If it does
                // not handle Back, the key-down cancels the picker, and the key-up is consumed
                // either way.
                if (searchField.handleBack(event) { super.dispatchKeyEvent(it) }) return true
                if (event.action == KeyEvent.ACTION_DOWN) {
                    setResult(RESULT_CANCELED)
                    finish()
                }
                return true
            }
            // Both the press and the release are consumed, so the star key never reaches the
            // search field.
            KeyEvent.KEYCODE_STAR -> {
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> seenKeyDowns.add(event.keyCode)
                    KeyEvent.ACTION_UP -> if (seenKeyDowns.remove(event.keyCode)) {
                        openMenu()
                    }
                }
                return true
            }
            else -> Unit
        }
        // If the search field reports the event as handled, it stops here. A reserved key's down
        // event is also mapped by KeyRouter to move or confirm the selection.
        if (searchField.handleKeyEvent(event, RESERVED_NAV_KEYS)) {
            if (event.action == KeyEvent.ACTION_DOWN && event.keyCode in RESERVED_NAV_KEYS) {
                when (KeyRouter.map(event.keyCode, event.number)) {
                    NineAction.Up -> moveSelection(-1)
                    NineAction.Down -> moveSelection(1)
                    NineAction.Select -> confirmSelection()
                    else -> Unit
                }
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun moveSelection(direction: Int) {
        if (rows.isEmpty()) return
        // Adding rows.size keeps the sum non-negative for direction -1. With 5 rows, 0 goes to (0
        // - 1 + 5) % 5 = 4, and 4 + 1 wraps to 0.
        selectedIndex = (selectedIndex + direction + rows.size) % rows.size
        render()
    }

    // Returns null for the clear pseudo-row, which sits ahead of the app rows and shifts
    // their indices by one.
    private fun selectedAppOrNull(): AppEntry? = if (allowClear && selectedIndex == 0) {
        null
    } else {
        visibleApps.getOrNull(if (allowClear) selectedIndex - 1 else selectedIndex)
    }

    private fun confirmSelection() {
        // Choosing the clear row returns RESULT_OK with only EXTRA_CLEAR set, with no package,
        // activity or label.
        if (allowClear && selectedIndex == 0) {
            setResult(RESULT_OK, Intent().putExtra(EXTRA_CLEAR, true))
            finish()
            return
        }
        // When the index falls outside visibleApps, confirming does nothing.
        val app = selectedAppOrNull() ?: return
        if (launchDirectly) {
            // If the launch fails, the picker stays open so another app can be chosen.
            if (AppRepository.launchApp(this, app)) {
                finish()
            } else {
                Toast.makeText(this, "Couldn't open that app", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Returns the raw label, not displayLabel, next to the component names.
            setResult(
                RESULT_OK,
                Intent()
                    .putExtra(EXTRA_PACKAGE_NAME, app.packageName)
                    .putExtra(EXTRA_ACTIVITY_NAME, app.activityName)
                    .putExtra(EXTRA_LABEL, app.label)
            )
            finish()
        }
    }

    // Rename/Hide/Unhide act on the highlighted app and are left out for the clear pseudo-row.
    private fun openMenu() {
        // Built fresh each time the menu opens, so the items reflect the current selection and the
        // current showHidden value.
        val items = buildList {
            selectedAppOrNull()?.let { app ->
                add(MenuItem("Rename") { onRenameRequested(app) })
                add(
                    if (app.hidden) {
                        MenuItem("Unhide") { setHidden(app, false) }
                    } else {
                        MenuItem("Hide") { setHidden(app, true) }
                    }
                )
            }
            add(
                MenuItem(
                    if (showHidden) "Hide hidden apps"
                    else "Show hidden apps"
                ) { toggleShowHidden() }
            )
            // Only offered when the picker was launched directly.
            if (launchDirectly) {
                add(MenuItem("L9 Settings") { openL9Settings() })
            }
        }
        menuSheet.show(items)
    }

    private fun openL9Settings() {
        // Finishing after the start replaces the picker with the settings screen.
        startActivity(Intent(this, SettingsActivity::class.java))
        finish()
    }

    private fun onRenameRequested(app: AppEntry) {
        // The callback saves the new label under the app's package and activity, then reloads, so
        // the row shows the label at once.
        showRenameDialog(app.displayLabel) { newLabel ->
            AppRepository.setCustomLabel(this, app.packageName, app.activityName, newLabel)
            refreshApps()
        }
    }

    private fun setHidden(app: AppEntry, hidden: Boolean) {
        AppRepository.setHidden(this, app.packageName, app.activityName, hidden)
        refreshApps()
    }

    private fun toggleShowHidden() {
        // The same selectedIndex is kept across the reload and then clamped by rebuildRows.
        showHidden = !showHidden
        refreshApps()
    }

    /**
     * Queries the repository again before rebuilding, so label and hidden changes appear in the
     * list.
     */
    private fun refreshApps() {
        apps = AppRepository.queryInstalledApps(this, showHidden)
        rebuildRows()
    }

    companion object {
        /**
         * Result extras that carry the chosen app back to the caller when launchDirectly is false.
         */
        const val EXTRA_PACKAGE_NAME = "package_name"
        const val EXTRA_ACTIVITY_NAME = "activity_name"
        const val EXTRA_LABEL = "label"

        // Launches the chosen app instead of returning it as a result.
        const val EXTRA_LAUNCH_DIRECTLY = "launch_directly"

        // When set, a pseudo-row (labelled with EXTRA_CLEAR_LABEL's text) is prepended
        // ahead of the app list, regardless of any active search query. Selecting it returns
        // EXTRA_CLEAR=true (RESULT_OK) instead of an app's package/activity/label.
        const val EXTRA_ALLOW_CLEAR = "allow_clear"
        const val EXTRA_CLEAR = "clear"
        /**
         * Input extra holding the clear row's text; without it the row reads "Clear this slot".
         */
        const val EXTRA_CLEAR_LABEL = "clear_label"
    }
}

/**
 * The hex literal is too large for Int, so it is a Long, and toInt keeps its low 32 bits as an
 * ARGB colour.
 */
private const val DIVIDER_GREY = 0xFF333333.toInt()

// Horizontal padding of each row and of the divider's margins.
private const val ROW_SIDE_PADDING = 28

// Keys the search field leaves to list navigation.
internal val RESERVED_NAV_KEYS = setOf(
    KeyEvent.KEYCODE_DPAD_UP,
    KeyEvent.KEYCODE_DPAD_DOWN,
    KeyEvent.KEYCODE_DPAD_CENTER,
    KeyEvent.KEYCODE_ENTER,
)

// Matches when any word of the lowercased label starts with the lowercased query; words are
// split on anything that isn't a letter, mark or digit of any script.
internal fun matchesSearch(label: String, query: String): Boolean {
    // An empty query matches every label.
    if (query.isEmpty()) return true
    // For example, "Google Maps" with query "ma" splits into "google" and "maps", and "maps"
    // starts with "ma", so it matches. "e-mail" splits into "e" and "mail".
    val words = label.lowercase()
        .split(Regex("[^\\p{L}\\p{M}\\p{N}]+"))
        .filter { it.isNotEmpty() }
    val needle = query.lowercase()
    return words.any { it.startsWith(needle) }
}
