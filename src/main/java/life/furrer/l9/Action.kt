/*
 * Closed set of input actions: one digit case carrying a number, plus argument-free key and
 * command objects.
 */
package life.furrer.l9

sealed interface Action {
    data class Digit(val n: Int) : Action
    data object Up : Action
    data object Down : Action
    data object LeftKey : Action
    data object RightKey : Action
    data object Select : Action
    data object BrowseAll : Action
    data object ReorderToggle : Action
}
