package life.furrer.nine.core.ui

/** Focus areas in the picker. */
enum class PickerFocus {
    /**
     * Declaration order sets the ordinal values, so reordering these changes them.
     */
    GRID,
    CUSTOM,
}
