/*
 * Describes one app: its identity, the surfaces that Nine.surface chooses among, its link targets
 * and its settings activity class. The order of surfaces matters because the first one is the
 * fallback.
 */
package life.furrer.nine.core

data class NineApp(
    val id: String,
    val name: String,
    val tagline: String,
    val surfaces: List<NineSurface>,
    val hasHintBar: Boolean = true,
    val websiteUrl: String = "https://nine.example",
    val sourceUrl: String = "https://git.sr.ht/~exampleuser/nine",
    val trackerUrl: String = "https://todo.sr.ht/~exampleuser/nine",
    val settingsActivity: Class<*>,
    val contactsSurfaceId: String = ""
)
