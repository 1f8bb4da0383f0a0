package life.furrer.l9

/** Alias and visibility override for an app. */
data class AppOverride(val customLabel: String? = null, val hidden: Boolean = false)
