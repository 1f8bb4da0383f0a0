package life.furrer.l9

import life.furrer.nine.core.util.KeyRouter
import life.furrer.nine.core.util.NineAction

private const val LOW_BATTERY_THRESHOLD = 20

private const val REQUEST_PICK_APP = 1

private const val DIVIDER_GREY = 0xFF333333.toInt()

private const val SPEED_DIAL_RELEASE_DEBOUNCE_MS = 350L

private const val INDEX_COLUMN_WIDTH = 104

private const val ROW_SIDE_PADDING = 28

/**
 * 1_800_000 ms is 30 minutes.
 */
private const val SOON_WINDOW_MILLIS = 1_800_000L

private const val SPEED_DIAL_CALL_GRACE_MS = 900L

private const val SPEED_DIAL_WARNING_DELAY_MS = 1000L

private const val STATE_PENDING_SLOT = "pending_slot"

private const val STATE_PENDING_TARGET = "pending_target"

/**
 * Zero opens the full list instead of acting as a digit; keys with no mapping give null so the
 * caller can pass them on.
 */
private fun homeAction(keyCode: Int, number: Char): Action? = when (val action = KeyRouter.map(keyCode, number)) {
    NineAction.Up -> Action.Up
    NineAction.Down -> Action.Down
    NineAction.Select -> Action.Select
    NineAction.Left -> Action.LeftKey
    NineAction.Right -> Action.RightKey
    NineAction.Star -> Action.ReorderToggle
    is NineAction.Digit -> if (action.n == 0) Action.BrowseAll else Action.Digit(action.n)
    else -> null
}
