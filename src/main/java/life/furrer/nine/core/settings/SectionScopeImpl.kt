/*
 * Turns calls on the SectionScope DSL into RowSpec entries, one per call, each pairing a render
 * lambda with either an adjust or an onSelect lambda. Rows keep no values of their own: they read
 * and write through the caller's get and set closures every time they render or change. Choice
 * rows use choicePosition for both rendering and cycling.
 */
package life.furrer.nine.core.settings

internal class SectionScopeImpl : SectionScope {
    /**
     * Rows appear in call order. SettingsScreen reads this list after the build block has run.
     */
    val rows = mutableListOf<RowSpec>()

    /**
     * Returns the list position, where 0 is the null option when hasNull is true.
     */
    private fun <T> choicePosition(
        options: () -> List<T>,
        get: () -> T?,
        hasNull: Boolean,
    ): Int {
        val list = options()
        if (list.isEmpty()) return 0
        val current = get()
        return when {
            current == null && hasNull -> 0
            // A value missing from the list falls back to the first real option. For example, with
            // options [a, b, c] and a null option, a current value of b gives 1 + 1 = 2.
            current != null -> (list.indexOf(current).takeIf { it >= 0 } ?: 0) + if (hasNull) 1 else 0
            else -> 0
        }
    }

    override fun toggle(
        label: String, get: () -> Boolean, set: (Boolean) -> Unit,
        on: String, off: String,
    ) {
        rows += RowSpec(
            render = { "$label: ${if (get()) on else off}" },
            adjust = { set(!get()) },
        )
    }

    override fun <T> choice(
        label: String,
        options: () -> List<T>,
        get: () -> T?,
        set: (T?) -> Unit,
        render: (T) -> String,
        nullLabel: String?,
        emptyLabel: String,
    ) {
        val hasNull = nullLabel != null
        rows += RowSpec(
            render = {
                val list = options()
                val value = when {
                    // An empty list shows emptyLabel even when nullLabel is set, and adjust then
                    // does nothing.
                    list.isEmpty() -> emptyLabel
                    get() == null && hasNull -> nullLabel!!
                    else -> list.getOrNull(
                        choicePosition(options, get, hasNull) - if (hasNull) 1 else 0,
                    )?.let(render) ?: emptyLabel
                }
                "$label: $value"
            },
            adjust = { dir ->
                val list = options()
                if (list.isNotEmpty()) {
                    // Adding size keeps the result non-negative when dir is -1. With three options
                    // plus null, size is 4, and stepping back from position 0 gives (0 - 1 + 4) %
                    // 4 = 3, which is list[2].
                    val size = list.size + if (hasNull) 1 else 0
                    // Position 0 is the null option when one is offered.
                    val pos = (choicePosition(options, get, hasNull) + dir + size) % size
                    set(if (hasNull && pos == 0) null else list[pos - (if (hasNull) 1 else 0)])
                }
            },
        )
    }

    override fun intRange(
        label: String,
        min: Int,
        max: Int,
        step: Int,
        get: () -> Int,
        set: (Int) -> Unit,
        render: (Int) -> String,
    ) {
        rows += RowSpec(
            render = { "$label: ${render(get())}" },
            adjust = { dir -> set((get() + dir * step).coerceIn(min, max)) },
        )
    }

    /**
     * Action rows get no adjust lambda. When value() returns an empty string, only the label is
     * shown.
     */
    override fun action(label: String, value: () -> String, onSelect: () -> Unit) {
        rows += RowSpec(
            render = {
                val v = value()
                if (v.isNotEmpty()) "$label: $v" else label
            },
            onSelect = onSelect,
        )
    }
}
