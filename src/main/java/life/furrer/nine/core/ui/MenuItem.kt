/*
 * Holds one menu row: its label, whether it can be chosen, and its action.
 */
package life.furrer.nine.core.ui

data class MenuItem(
    val label: String,
    val enabled: Boolean = true,
    val action: () -> Unit,
)
