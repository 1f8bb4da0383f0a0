package life.furrer.nine.core.settings

/**
 * One settings row: [render] gives its text, [adjust] handles left/right
 * (and select when there is no [onSelect]), [onSelect] handles center/enter.
 */
class RowSpec(
    val render: () -> String,
    val adjust: (delta: Int) -> Unit = {},
    val onSelect: (() -> Unit)? = null
)
