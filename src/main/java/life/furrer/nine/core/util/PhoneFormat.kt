package life.furrer.nine.core.util

import android.content.Context
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.SpannableStringBuilder
import life.furrer.nine.core.prefs.NinePrefs
import java.util.Locale

/**
 * Regroups phone numbers per the user's [NumberFormat] preference.
 *
 * A "00…" international prefix is converted to "+…" before formatting and
 * restored afterwards, so the caller still sees the "00" prefix.
 */
object PhoneFormat {

    /**
     * Only used when homeIso is null, and that point is reached only for '+'-prefixed numbers.
     */
    private const val FALLBACK_REGION = "US"

    /** Format [number] for display using the saved preference and home country. */
    fun display(context: Context, number: String): String =
        format(number, NinePrefs.numberFormat(context), homeCountry(context))

    /** Group a number being typed live. Input with anything other than digits
     *  and '+' is returned untouched. */
    fun displayTyping(context: Context, digits: String): String =
        formatTyping(digits, NinePrefs.numberFormat(context), homeCountry(context))

    /** Two-letter country code from the SIM, the network or the default locale, if any. */
    fun homeCountry(context: Context): String? {
        // tm may be null, and then the locale country is the only candidate.
        val tm = context.getSystemService(TelephonyManager::class.java)
        // Order is priority: SIM, then network, then locale. Values that are blank or not two
        // letters are skipped, so the result can be null.
        return listOf(tm?.simCountryIso, tm?.networkCountryIso, Locale.getDefault().country)
            .firstNotNullOfOrNull { it?.trim()?.uppercase()?.takeIf { c -> c.length == 2 } }
    }

    /**
     * @param number number exactly as stored (may be empty)
     * @param style the user's [NumberFormat] preference
     * @param homeIso the home-country region code, if known
     */
    fun format(number: String, style: NumberFormat, homeIso: String?): String {
        val n = number.trim()
        // The number is returned trimmed even when shown as saved.
        if (style == NumberFormat.AS_SAVED || n.isEmpty()) return n
        return withInternationalPrefix(n) { clean ->
            // Without a '+' prefix or a home country there is nothing to format against.
            if (!clean.startsWith("+") && homeIso == null) {
                null
            } else {
                // formatNumber returns null when it cannot format, and the elvis below then falls
                // back to the trimmed input.
                PhoneNumberUtils.formatNumber(clean, homeIso ?: FALLBACK_REGION)
            }
        } ?: n
    }

    /**
     * Grouping for in-progress dial input via [PhoneNumberFormattingTextWatcher].
     * Anything containing characters other than digits and '+' is returned untouched.
     */
    fun formatTyping(digits: String, style: NumberFormat, homeIso: String?): String {
        if (style == NumberFormat.AS_SAVED || digits.isEmpty()) return digits
        // Only digits and '+' reach the watcher. Any other character returns the input as typed.
        if (!digits.all { it.isDigit() || it == '+' }) return digits
        return withInternationalPrefix(digits) { clean ->
            if (!clean.startsWith("+") && homeIso == null) {
                null
            } else {
                val editable: Editable = SpannableStringBuilder(clean)
                // afterTextChanged inserts the grouping separators into the editable in place.
                PhoneNumberFormattingTextWatcher(homeIso ?: FALLBACK_REGION).afterTextChanged(editable)
                editable.toString().trim()
            }
        } ?: digits
    }

    /**
     * Normalize a "00…" prefix to "+…" before calling [fmt], then
     * restore the "00…" in the result. If [fmt] returns null, returns null.
     * Any other input is passed to [fmt] directly.
     */
    private fun withInternationalPrefix(
        number: String,
        fmt: (String) -> String?,
    ): String? {
        // For "0041…", fmt sees "+41…", and a result of "+41 …" comes back as "0041 …".
        if (!number.startsWith("00")) return fmt(number)
        val viaPlus = fmt("+${number.drop(2)}") ?: return null
        // If the formatted result lost its '+', it is returned as is, without the "00".
        return if (viaPlus.startsWith("+")) "00" + viaPlus.drop(1) else viaPlus
    }
}
