package life.furrer.nine.core.util

import java.text.Normalizer
import java.util.Locale

/**
 * Matching primitives for filtering. [matchesName] is word-start matching: the
 * query must be a prefix of some word in the name. [matchesPhoneNumber] matches
 * the query's digits anywhere in the number's digits.
 */
object StringMatch {
    /**
     * An empty query matches every name. "jo" matches "Mary Jones", but "ones" does not, because
     * it starts no word.
     */
    fun matchesName(name: String, query: String): Boolean {
        if (query.isEmpty()) return true
        val needle = normalize(query)
        // Punctuation and spaces split words, so "O'Brien" yields "o" and "brien"; letters, marks
        // and digits of any script stay in their word.
        return normalize(name)
            .split(Regex("[^\\p{L}\\p{M}\\p{N}]+"))
            .any { it.isNotEmpty() && it.startsWith(needle) }
    }

    /** True when [query]'s digits (ignoring other characters) occur in [number]'s digits. */
    fun matchesPhoneNumber(number: String, query: String): Boolean {
        // An empty query matches every number, unlike a non-empty query that has no digits.
        if (query.isEmpty()) return true
        val digits = query.filter { it.isDigit() }
        if (digits.isEmpty()) return false               // a query without digits matches nothing
        val numberDigits = number.filter { it.isDigit() }
        // Query "(044) 12" reduces to "04412", which occurs in the digits "41044123" of "+41 044
        // 123".
        return numberDigits.contains(digits)
    }

    /** True when the query has a digit and nothing but digits and phone punctuation. */
    fun looksDialable(query: String): Boolean =
        query.isNotEmpty() &&
                query.any { it.isDigit() } &&
                query.all { it.isDigit() || it in "+()- " }

    /** True when the query is nonempty and nothing but digits. */
    fun isAllDigits(query: String): Boolean = query.isNotEmpty() && query.all { it.isDigit() }

    /** Lowercase + strip combining marks: "José" matches "jose". */
    private fun normalize(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase()
}
