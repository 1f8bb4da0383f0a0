package life.furrer.nine.core.settings

/**
 * Declarative settings tree. Describe what to show; the consumer wires the
 * getters/setters to whatever state it holds.
 */
class SettingsScreen {
    internal val sections = mutableListOf<SectionSpec>()

    fun section(title: String, build: SectionScope.() -> Unit) {
        // Each call gets a fresh scope, so rows stay separate and sections keep call order.
        sections += SectionSpec(title, SectionScopeImpl().apply(build).rows)
    }
}
