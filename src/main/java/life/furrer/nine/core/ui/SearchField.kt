package life.furrer.nine.core.ui

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.EditText

/**
 * Window (ms) after focus is gained during which a non-empty first text change
 * is treated as a leaked key and cleared.
 */
private const val LEAKED_CHAR_WINDOW_MS = 900L

/**
 * An incremental search control wrapping an [EditText]. It stays unfocusable
 * until [handleKeyEvent] sees a key press, reports every query change through
 * [onQueryChanged], and deactivates itself when the query becomes empty or
 * [clear] is called, notifying the host through [onDeactivated].
 */
class SearchField(context: Context) {

    /** Time at which the window last gained focus, for the leaked-character window. */
    private var focusGainedAtMillis: Long = 0L

    /** Set once any change event has been observed, so the window is one-shot. */
    private var firstTextChangeHandled = false

    val editText: EditText = EditText(context).apply {
        // Plain filter text without suggestions.
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_FILTER or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        setSingleLine()
        setBackground(null)
        // Not focusable until a key press activates it.
        isFocusable = false
        isFocusableInTouchMode = false

        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // no-op
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // no-op
            }

            override fun afterTextChanged(s: Editable?) {
                // The flag is never reset, so the leak window applies only to the first change
                // this instance ever sees.
                if (!firstTextChangeHandled) {
                    firstTextChangeHandled = true
                    // If onWindowFocusGained was never called, the start time is 0 and elapsed is
                    // far past the window, so nothing is cleared.
                    val elapsed = System.currentTimeMillis() - focusGainedAtMillis
                    if (s != null && s.isNotEmpty() && elapsed < LEAKED_CHAR_WINDOW_MS) {
                        // A pre-filled character within the window is treated as a
                        // leaked key, so clear it and keep the field silent. The watcher is off
                        // meanwhile, so clearing reports no empty query and doesn't deactivate.
                        removeTextChangedListener(this)
                        s.clear()
                        addTextChangedListener(this)
                        return
                    }
                }
                onQueryChanged(s?.toString().orEmpty())
                // An empty query deactivates the field.
                if (s.isNullOrEmpty()) {
                    // Deleting the last character deactivates the field, just as clear() does.
                    deactivate()
                }
            }
        })
    }

    /** Fired with the current query text after each change. */
    var onQueryChanged: (String) -> Unit = {}

    /**
     * Fired once the field has returned to its inactive state. Posted so it runs
     * after the current input dispatch unwinds.
     */
    var onDeactivated: () -> Unit = {}

    /** Key codes whose ACTION_DOWN passed through [handleKeyEvent] and whose ACTION_UP is pending. */
    private val seenKeyDowns = mutableSetOf<Int>()

    /** Records the focus-gain time so the focus-gain leak window can be measured. */
    fun onWindowFocusGained() {
        focusGainedAtMillis = System.currentTimeMillis()
    }

    /** Clears per-pause key bookkeeping so orphaned key-downs don't linger. */
    fun onPause() {
        // A key released while paused would leave its code here, and a later orphaned ACTION_UP
        // for that key would then pass as seen.
        seenKeyDowns.clear()
    }

    /** Clears the query and deactivates the search surface. */
    fun clear() {
        editText.setText("")
        deactivate()
    }

    /** Undoes activation: makes the field unfocusable and notifies the host. */
    private fun deactivate() {
        // Already inactive, as when clear()'s setText("") went through the watcher: notify once.
        if (!editText.isFocusable) return
        // isFocusable doubles as the active flag: the next ACTION_DOWN in handleKeyEvent sees it
        // false and reactivates the field.
        editText.isFocusable = false
        editText.isFocusableInTouchMode = false
        editText.clearFocus()
        // Fire after the current input event dispatch finishes.
        editText.post { onDeactivated() }
    }

    /** The current query text. */
    val query: String
        get() = editText.text?.toString().orEmpty()

    /**
     * Handles a BACK event: returns true when [dispatchToSuper] consumed it;
     * otherwise consumes every action except ACTION_DOWN. [dispatchToSuper]
     * stands in for the activity's own superclass dispatch.
     */
    fun handleBack(event: KeyEvent, dispatchToSuper: (KeyEvent) -> Boolean): Boolean {
        // The host's own dispatch gets the event first.
        if (dispatchToSuper(event)) return true
        // An unconsumed ACTION_DOWN passes on; its ACTION_UP and any other actions are swallowed.
        return event.action != KeyEvent.ACTION_DOWN
    }

    /**
     * Filters an event from the host's key interceptor. Returns true for reserved
     * keys and for ACTION_UP events whose ACTION_DOWN was not seen here; false
     * otherwise. An ACTION_DOWN records the key and makes the field focusable and
     * focused if it wasn't already.
     */
    fun handleKeyEvent(event: KeyEvent, reservedKeys: Set<Int>): Boolean {
        // Reserved keys return before any bookkeeping, so neither their DOWN nor their UP is
        // recorded.
        if (event.keyCode in reservedKeys) return true
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // A set keeps auto-repeated DOWNs of one key as a single entry, which one
                // ACTION_UP then removes.
                seenKeyDowns += event.keyCode
                if (!editText.isFocusable) {
                    editText.isFocusable = true
                    editText.isFocusableInTouchMode = true
                    editText.requestFocus()
                }
            }
            KeyEvent.ACTION_UP -> {
                if (!seenKeyDowns.remove(event.keyCode)) {
                    // Orphaned UP whose DOWN never passed through here.
                    return true
                }
            }
        }
        // Actions other than DOWN and UP go through unrecorded.
        return false
    }

}
