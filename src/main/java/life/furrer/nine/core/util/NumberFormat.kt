package life.furrer.nine.core.util

/** How phone numbers are shown across the app. */
enum class NumberFormat(val label: String) {
    /** Grouped for the number's country, using the home country when there is no '+' prefix. */
    BY_COUNTRY("By country"),

    /** As stored — no reformatting. */
    AS_SAVED("As saved"),
}
