package life.furrer.nine.core.util

/**
 * Runs [background] off the main thread and hands the result to [onResult]
 * on the main thread.
 *
 * - [request] starts a build. If one is already in flight, marks stale so
 *   it runs once more after completion (collapses bursts of requests).
 */
class Reloader<T>(
    private val background: () -> T,
    private val onResult: (T) -> Unit,
) {
    /**
     * The flags have no synchronization. request must be called on the main thread, where the
     * completion callback also runs.
     */
    private var running = false
    private var stale = false

    fun request() {
        if (running) {
            stale = true
            return
        }
        running = true
        Async.run(background) { result ->
            running = false
            // running is already false here, so a request made inside onResult starts a new run
            // instead of only marking stale.
            onResult(result)
            // Any number of requests during one run produce exactly one rerun.
            if (stale) {
                stale = false
                request()
            }
        }
    }
}
