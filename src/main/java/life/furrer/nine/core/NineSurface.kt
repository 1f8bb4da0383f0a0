/*
 * Describes one surface: an id matched by lookup, intro text and the key help it lists.
 */
package life.furrer.nine.core

data class NineSurface(
    val id: String,
    val name: String,
    val introText: String,
    val keyMap: List<KeyHelp>
)
