package life.furrer.nine.core.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** Runs work on a single background thread and delivers the result on the main thread. */
object Async {
    /**
     * One worker thread runs tasks in submission order, so results reach the main thread in that
     * order too.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun <T> run(background: () -> T, onResult: (T) -> Unit) {
        executor.execute {
            val result = background()
            mainHandler.post { onResult(result) }
        }
    }
}
