package life.furrer.l9

private const val MIN_SLOT_COUNT = 1

private const val MAX_SLOT_COUNT = 9

private const val MIN_CALENDAR_ENTRIES = 0

private const val MAX_CALENDAR_ENTRIES = 9

private const val MIN_FONT_SIZE = 14

private const val MAX_FONT_SIZE = 48

/**
 * Distinct request codes tell left and right app picks apart.
 */
private const val REQUEST_PICK_LEFT_APP = 300

private const val REQUEST_PICK_RIGHT_APP = 301
