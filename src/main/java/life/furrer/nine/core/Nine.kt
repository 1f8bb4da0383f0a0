/*
 * Holds the app set once by init, which every surface lookup reads.
 */
package life.furrer.nine.core

object Nine {
    lateinit var app: NineApp
        private set

    fun init(app: NineApp) { this.app = app }

    /**
     * Falls back to the first surface when id is null or matches none; throws if surfaces is empty
     * or init was never called.
     */
    fun surface(id: String?): NineSurface =
        app.surfaces.firstOrNull { it.id == id } ?: app.surfaces.first()
}
