package life.furrer.nine.core.settings

/**
 * Each getter, setter and option list is held as a lambda and re-run whenever its row is drawn or
 * changed, so rows follow the consumer's current state.
 */
interface SectionScope {
    /** Item that cycles through a list of options. */
    fun <T> choice(
        label: String,
        options: () -> List<T>,
        get: () -> T?,
        set: (T?) -> Unit,
        render: (T) -> String,
        /** Label for the null/default option, e.g. "(default)". Only active when non-null. */
        nullLabel: String? = null,
        /** Shown when [options] is empty. */
        emptyLabel: String = "none available",
    )

    /** Numeric setting adjusted in [step] increments, clamped to [min]..[max]. */
    fun intRange(
        label: String,
        min: Int,
        max: Int,
        step: Int = 1,
        get: () -> Int,
        set: (Int) -> Unit,
        render: (Int) -> String = { it.toString() },
    )

    /** Boolean toggle displayed as [on]/[off]. */
    fun toggle(
        label: String,
        get: () -> Boolean,
        set: (Boolean) -> Unit,
        on: String = "yes",
        off: String = "no",
    )

    /** Select-only row (no value change). */
    fun action(
        label: String,
        value: () -> String = { "" },
        onSelect: () -> Unit,
    )
}
