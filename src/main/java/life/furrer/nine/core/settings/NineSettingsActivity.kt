/*
 * Builds a key-driven settings list: the host's sections come first, then the Theme, Backup and
 * About sections, and every row becomes one TextView inside a ScrollView. rowSpecs and rowViews
 * are parallel lists sharing one index, selectedIndex points into both, and sectionHeaders maps
 * the index of each section's first row to its header view. onCreate must fill all three before
 * the first render. render then runs again after each handled key, on resume and after a backup
 * result, rewriting every row's text from its spec.
 */
package life.furrer.nine.core.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import life.furrer.nine.core.Nine
import life.furrer.nine.core.NineSurface
import life.furrer.nine.core.manual.ManualActivity
import life.furrer.nine.core.prefs.BackupFlow
import life.furrer.nine.core.prefs.NinePrefs
import life.furrer.nine.core.ui.TextRole
import life.furrer.nine.core.ui.applyConfiguredTheme
import life.furrer.nine.core.ui.applyRole
import life.furrer.nine.core.ui.applyRowSelectionStyle
import life.furrer.nine.core.ui.dp
import life.furrer.nine.core.ui.hideStatusBar
import life.furrer.nine.core.util.NumberFormat
import life.furrer.nine.core.util.PhoneFormat

/**
 * The settings shell shared by all Nine surfaces. A host adds its own sections
 * through [buildAppSections]; the core then appends the Theme, Backup and About
 * sections. Sections without rows are not rendered.
 */
abstract class NineSettingsActivity : Activity() {

    /**
     * Assigned in onCreate before the first render, whose posted scroll reads it.
     */
    private lateinit var scrollView: ScrollView

    companion object {
        private const val EXTRA_SURFACE = "surface"

        /** Build the launch intent for a settings screen of the given surface. */
        fun intentFor(context: Context, activityClass: Class<*>, surfaceId: String = ""): Intent =
            Intent(context, activityClass).putExtra(EXTRA_SURFACE, surfaceId)
    }

    /** Adds the host's own sections, placed before the core sections. */
    protected abstract fun buildAppSections(screen: SettingsScreen, surface: NineSurface)

    /** Extra rows appended to the Theme section. Default: none. */
    protected open fun buildThemeExtras(scope: SectionScope) {}

    /** A choice row for the phone number display format. */
    protected fun numberFormatRow(scope: SectionScope) {
        // The lambdas supply, in order, the options, the stored value, the setter and the label
        // for an option; a null choice is ignored rather than stored.
        scope.choice(
            "Number format",
            { NumberFormat.entries },
            { NinePrefs.numberFormat(this) },
            { format -> format?.let { NinePrefs.setNumberFormat(this, it) } },
            { format ->
                val home = PhoneFormat.homeCountry(this).takeIf { format == NumberFormat.BY_COUNTRY }
                // The home country is appended only for BY_COUNTRY and only when homeCountry
                // returns non-null; every other format shows its bare label.
                if (home != null) "${format.label} (home: $home)" else format.label
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyConfiguredTheme()
        // The extra is null when the intent lacks it, and Nine.surface receives that null as is.
        val surface = Nine.surface(intent.getStringExtra(EXTRA_SURFACE))

        val screen = SettingsScreen()
        // Host sections are added first, so they render above the core sections.
        buildAppSections(screen, surface)
        screen.section("Theme") { buildThemeSection(this) }
        screen.section("Backup") { buildBackupSection(this) }
        screen.section("About") { buildAboutSection(this, surface) }

        val rowsContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scrollView = ScrollView(this).apply {
            addView(rowsContainer)
            // Neither the ScrollView nor its rows take focus; onKeyDown moves the selection, and
            // applyRowSelectionStyle draws it.
            isFocusable = false; isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        setContentView(scrollView)
        hideStatusBar()

        // Empty sections are dropped before indexing, so the first visible section gets the
        // smaller header padding even when earlier sections were empty.
        screen.sections.filter { it.rows.isNotEmpty() }.forEachIndexed { index, section ->
            val header = addSectionHeader(rowsContainer, section.title, isFirst = index == 0)
            // rowViews.size here is the overall index of this section's first row; for example,
            // after a host section with 3 rows, the Theme header is stored under key 3.
            sectionHeaders[rowViews.size] = header
            section.rows.forEach { row ->
                rowsContainer.addView(makeRowView().also {
                    // View and spec are appended together so that rowViews[i] always displays
                    // rowSpecs[i].
                    rowViews.add(it)
                    rowSpecs.add(row)
                })
            }
        }

        render()
    }

    private fun buildThemeSection(scope: SectionScope) {
        scope.toggle(
            "Font",
            { NinePrefs.useMonospaceFont(this) },
            {
                NinePrefs.setUseMonospaceFont(this, it)
                // The activity is rebuilt so every view is created again with the new font;
                // selectedIndex is not saved, so the selection returns to the first row.
                recreate()
            },
            "monospace",
            "proportional"
        )
        // The hint bar row exists only when the app reports a hint bar.
        if (Nine.app.hasHintBar) {
            scope.toggle(
                "Hint bar",
                { NinePrefs.showHintBar(this) },
                { NinePrefs.setShowHintBar(this, it) }
            )
        }
        buildThemeExtras(scope)
    }

    private fun buildBackupSection(scope: SectionScope) {
        scope.action("Export settings") { BackupFlow.export(this) }
        scope.action("Import settings") { BackupFlow.confirmImport(this) }
    }

    private fun buildAboutSection(scope: SectionScope, surface: NineSurface) {
        scope.action("Intro") {
            startActivity(ManualActivity.intentFor(this, "intro", surface.id))
        }
        scope.action("Key mapping") {
            startActivity(ManualActivity.intentFor(this, "key_mapping", surface.id))
        }
        scope.action("About") {
            startActivity(ManualActivity.intentFor(this, "about", surface.id))
        }
        scope.action("Open website") {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Nine.app.websiteUrl)))
        }
    }

    override fun onResume() {
        super.onResume()
        // Rows are rendered again on return, so values changed in launched screens show up.
        render()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The status bar is hidden again every time the window regains focus.
        if (hasFocus) hideStatusBar()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // refresh is passed as the callback so the list can redraw once BackupFlow has handled the
        // result.
        BackupFlow.handleActivityResult(this, requestCode, resultCode, data, ::refresh)
    }

    // ── Row view management ────────────────────────────────────────────────
    private val rowViews = mutableListOf<TextView>()
    private val rowSpecs = mutableListOf<RowSpec>()
    private var selectedIndex = 0
    private val sectionHeaders = mutableMapOf<Int, View>()   // rowIndex -> header view

    private fun addSectionHeader(container: LinearLayout, title: String, isFirst: Boolean): View {
        val tv = TextView(this).apply {
            text = title.uppercase()
            applyRole(TextRole.SECTION)
            // The first header gets 14dp of top padding and later headers get 24dp, which
            // separates sections visually.
            setPadding(dp(16), dp(if (isFirst) 14 else 24), dp(16), dp(4))
        }
        container.addView(tv)
        return tv
    }

    private fun makeRowView(): TextView = TextView(this).apply {
        applyRole(TextRole.ROW)
        setPadding(dp(16), dp(6), dp(16), dp(6))
    }

    /**
     * Every row's text is rebuilt from its spec on each call, so any changed backing value shows
     * up without tracking which row changed.
     */
    private fun render() {
        rowSpecs.forEachIndexed { i, spec ->
            val tv = rowViews[i]
            tv.text = spec.render()
            val selected = i == selectedIndex
            tv.applyRowSelectionStyle(selected)
        }
        // Scroll selected row into view
        rowViews.getOrNull(selectedIndex)?.let { row ->
            scrollView.post {
                // The scroll is posted so it runs after layout, when top has real values; if the
                // row starts a section, its header is the target, so the title stays visible.
                scrollView.smoothScrollTo(0, scrollTarget(row.top, sectionHeaders[selectedIndex]?.top))
            }
        }
    }

    /** Re-render the settings list after a backing value changed. */
    protected fun refresh() { render() }

    // ── Key handling ──────────────────────────────────────────────────────────
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // With no rows there is nothing to select, so only Back is handled, and it finishes the
        // screen.
        if (rowSpecs.isEmpty()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish()
                return true
            }
            return super.onKeyDown(keyCode, event)
        }
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Wraps around: at index 0 with 5 rows, (0 - 1 + 5) % 5 = 4.
                selectedIndex = (selectedIndex - 1 + rowSpecs.size) % rowSpecs.size
                render(); return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Wraps around: at index 4 with 5 rows, (4 + 1) % 5 = 0.
                selectedIndex = (selectedIndex + 1) % rowSpecs.size
                render(); return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT  -> { rowSpecs[selectedIndex].adjust(-1); render(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { rowSpecs[selectedIndex].adjust(1);  render(); return true }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER      -> {
                val row = rowSpecs[selectedIndex]
                // When onSelect exists it runs and adjust is skipped, because invoke returns a
                // non-null Unit; otherwise select acts as a right-press, adjust(+1).
                row.onSelect?.invoke() ?: row.adjust(+1)
                render(); return true
            }
            KeyEvent.KEYCODE_BACK -> { finish(); return true }
        }
        // Any other key goes to the default Activity handling.
        return super.onKeyDown(keyCode, event)
    }
}

/** Scroll position for a selected row: its section header if the row starts a section, else the row itself. */
fun scrollTarget(rowTop: Int, headerTop: Int?): Int = headerTop ?: rowTop
