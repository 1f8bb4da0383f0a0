/*
 * Registers l9App with the Nine framework when the process starts, before any activity runs.
 */
package life.furrer.l9

import android.app.Application
import life.furrer.nine.core.Nine

class L9Application : Application() {
    override fun onCreate() {
        super.onCreate()
        Nine.init(l9App)
    }
}
