/*
 * Declares three focus values that screen code can switch on.
 */
package life.furrer.nine.core.ui

enum class Focus {
    GRID,
    QUICK_TOMORROW,
    QUICK_NEXT_MONDAY,
}
