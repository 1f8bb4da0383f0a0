package life.furrer.nine.core.ui

import android.app.Activity
import android.view.WindowManager

import life.furrer.nine.core.R
import life.furrer.nine.core.prefs.NinePrefs

/**
 * Applies the theme the user's font choice calls for: the default when off,
 * the all-monospace [R.style.Theme_Nine_Monospace] when it is set. The boolean
 * returned is the state to compare against in [recreateIfFontChanged]; call
 * before super.onCreate().
 */
fun Activity.applyConfiguredTheme(): Boolean {
    val mono = NinePrefs.useMonospaceFont(this)
    // setTheme only affects views inflated afterwards, which is why this must run before
    // super.onCreate(). When the pref is off, the theme from the manifest stays.
    if (mono) setTheme(R.style.Theme_Nine_Monospace)
    return mono
}

/**
 * Recreates the activity when the monospace-font pref no longer matches what
 * was applied at creation. Returns true when it recreated, so callers can skip
 * follow-up work.
 */
fun Activity.recreateIfFontChanged(appliedMonospaceFont: Boolean): Boolean {
    if (NinePrefs.useMonospaceFont(this) == appliedMonospaceFont) return false
    // recreate() runs onCreate again, which calls applyConfiguredTheme and reads the changed pref.
    recreate()
    return true
}

/** The dialog theme matching the current font setting. */
fun Activity.dialogThemeResId(): Int =
    if (NinePrefs.useMonospaceFont(this)) R.style.Theme_Nine_Dialog_Monospace
    else R.style.Theme_Nine_Dialog

/** Hides the status bar, so a screen has the whole display. */
fun Activity.hideStatusBar() {
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}
