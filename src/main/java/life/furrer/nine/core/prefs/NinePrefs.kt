package life.furrer.nine.core.prefs

import android.content.Context
import android.content.SharedPreferences
import life.furrer.nine.core.Nine
import life.furrer.nine.core.util.NumberFormat

private const val KEY_MONOSPACE_FONT = "monospace_font"
private const val KEY_SHOW_HINT_BAR = "show_hint_bar"
private const val KEY_NUMBER_FORMAT = "number_format"

/** The core's settings, kept in the app's one preferences file, named after its id. */
object NinePrefs {

    fun of(context: Context): SharedPreferences =
        context.getSharedPreferences(Nine.app.id, Context.MODE_PRIVATE)

    fun useMonospaceFont(context: Context): Boolean = of(context).getBoolean(KEY_MONOSPACE_FONT, false)

    fun setUseMonospaceFont(context: Context, value: Boolean) {
        of(context).edit().putBoolean(KEY_MONOSPACE_FONT, value).apply()
    }

    fun showHintBar(context: Context): Boolean = of(context).getBoolean(KEY_SHOW_HINT_BAR, true)

    fun setShowHintBar(context: Context, value: Boolean) {
        of(context).edit().putBoolean(KEY_SHOW_HINT_BAR, value).apply()
    }

    // An unknown stored name falls back to the default, as a missing one does.
    fun numberFormat(context: Context): NumberFormat {
        val name = of(context).getString(KEY_NUMBER_FORMAT, null)
        return NumberFormat.entries.firstOrNull { it.name == name } ?: NumberFormat.BY_COUNTRY
    }

    fun setNumberFormat(context: Context, value: NumberFormat) {
        of(context).edit().putString(KEY_NUMBER_FORMAT, value.name).apply()
    }
}
