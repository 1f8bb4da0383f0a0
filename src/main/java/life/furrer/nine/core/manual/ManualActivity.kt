/*
 * Shows one read-only help page for a surface, picked by the page and surface extras that
 * intentFor puts on the intent. onCreate resolves the surface through Nine.surface, fills a
 * vertical LinearLayout with TextViews for the chosen page, and wraps it in a ScrollView that
 * blocks focus. Keys are translated by KeyRouter into NineAction values: Up and Down scroll by a
 * fixed step, Back finishes, and any other key goes to the default Activity handling. The status
 * bar is hidden after the content is set and again each time the window regains focus.
 */
package life.furrer.nine.core.manual

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import life.furrer.nine.core.Nine
import life.furrer.nine.core.ui.TextRole
import life.furrer.nine.core.ui.applyConfiguredTheme
import life.furrer.nine.core.ui.applyRole
import life.furrer.nine.core.ui.dp
import life.furrer.nine.core.ui.hideStatusBar
import life.furrer.nine.core.util.KeyRouter
import life.furrer.nine.core.util.NineAction

private const val EXTRA_PAGE = "page"
private const val EXTRA_SURFACE = "surface"
/**
 * Each Up or Down press scrolls by this many dp, converted to pixels by dp() on every press.
 */
private const val SCROLL_STEP_DP = 48

/** A read-only help page of a surface: "intro", "key_mapping" or "about". Up/Down scroll it. */
class ManualActivity : Activity() {

    companion object {
        /**
         * The only way this file builds its intent, so the extra keys stay private to this file;
         * the page should be one of the names matched in onCreate.
         */
        fun intentFor(context: Context, page: String, surfaceId: String): Intent =
            Intent(context, ManualActivity::class.java)
                .putExtra(EXTRA_PAGE, page)
                .putExtra(EXTRA_SURFACE, surfaceId)
    }

    private lateinit var scrollView: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyConfiguredTheme()
        // The surface extra is passed through as it is, so a missing extra reaches Nine.surface as
        // null.
        val surface = Nine.surface(intent.getStringExtra(EXTRA_SURFACE))
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(16))
        }
        // Each call appends one TextView below the previous ones with an 8 dp bottom gap, so the
        // order of calls is the order on screen.
        fun add(text: String, role: TextRole) = content.addView(TextView(this).apply {
            this.text = text
            applyRole(role)
            setPadding(0, 0, 0, dp(8))
        })
        // A missing or unknown page name falls to the else branch, so such an intent shows the
        // intro page.
        when (intent.getStringExtra(EXTRA_PAGE)) {
            "key_mapping" -> {
                add("Key mapping", TextRole.TITLE)
                // Each key entry becomes two rows: the keys in the row style, then its description
                // in the meta style.
                surface.keyMap.forEach {
                    add(it.keys, TextRole.ROW)
                    add(it.description, TextRole.META)
                }
            }
            "about" -> with(Nine.app) {
                add(name, TextRole.TITLE)
                add(tagline, TextRole.ROW)
                add("Website: $websiteUrl", TextRole.META)
                add("Source: $sourceUrl", TextRole.META)
                add("Issues: $trackerUrl", TextRole.META)
            }
            else -> {
                add(surface.name, TextRole.TITLE)
                add(surface.introText, TextRole.ROW)
            }
        }
        scrollView = ScrollView(this).apply {
            addView(content)
            // Keeping the ScrollView itself unfocusable, together with the blocked descendants,
            // leaves key events to this activity's onKeyDown.
            isFocusable = false
            // Nothing takes focus, so Up/Down reach onKeyDown and scroll the page.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        setContentView(scrollView)
        hideStatusBar()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideStatusBar()
    }

    /**
     * Returning true marks Up, Down and Back as handled; every other action is passed to super so
     * default key handling still applies.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (KeyRouter.map(keyCode, event.number)) {
            NineAction.Up -> scrollView.smoothScrollBy(0, -dp(SCROLL_STEP_DP))
            NineAction.Down -> scrollView.smoothScrollBy(0, dp(SCROLL_STEP_DP))
            NineAction.Back -> finish()
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }
}
