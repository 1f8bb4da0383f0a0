/*
 * Runs the home screen: a status line with clock, notification dot and battery, the upcoming
 * calendar entries, and numbered app slots that keys select, launch, reorder and relink. Keys
 * arrive in onKeyDown and onKeyUp and are mapped by homeAction. They then act at once or go to
 * LongPressKey trackers that tell a tap from a hold. A held digit with a contact arms a call that
 * the Call key completes. Each render method rebuilds its views from the fields. App picks go to
 * AppPickerActivity and return in onActivityResult, with their target kept across recreation.
 */
package life.furrer.l9

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDate
import java.util.Collections
import life.furrer.nine.core.Nine
import life.furrer.nine.core.settings.NineSettingsActivity
import life.furrer.nine.core.ui.LongPressKey
import life.furrer.nine.core.ui.MenuItem
import life.furrer.nine.core.ui.MenuSheet
import life.furrer.nine.core.ui.Palette
import life.furrer.nine.core.ui.TextRole
import life.furrer.nine.core.ui.applyConfiguredTheme
import life.furrer.nine.core.ui.applyRole
import life.furrer.nine.core.ui.applyRowSelectionStyle
import life.furrer.nine.core.ui.hideStatusBar
import life.furrer.nine.core.ui.recreateIfFontChanged
import life.furrer.nine.core.util.DateFmt
import life.furrer.nine.core.util.KeyRouter
import life.furrer.nine.core.util.NineAction
import life.furrer.nine.core.util.Reloader

/**
 * Battery levels at or below this percentage are drawn in red; for example 20% is red and 21% is
 * not.
 */
private const val LOW_BATTERY_THRESHOLD = 20

/**
 * Request code that onActivityResult matches to recognise the reply from AppPickerActivity.
 */
private const val REQUEST_PICK_APP = 1

private const val DIVIDER_GREY = 0xFF333333.toInt()

/**
 * After the armed digit is let go, a new press of the same digit within this time counts as a
 * bounce rather than a fresh press; see digitDown.
 */
private const val SPEED_DIAL_RELEASE_DEBOUNCE_MS = 350L

/**
 * Width in pixels, as LayoutParams takes it, of the column holding the slot number when indices
 * are shown.
 */
private const val INDEX_COLUMN_WIDTH = 104

/**
 * Side padding shared by the status line, calendar rows, slot rows and divider margins, and halved
 * for the gap right of the notification dot.
 */
private const val ROW_SIDE_PADDING = 28

/**
 * Timed entries starting within this window (thirty minutes) from now are drawn in white.
 */
private const val SOON_WINDOW_MILLIS = 1_800_000L

/**
 * After an armed digit is let go, Call still dials if pressed within this many milliseconds;
 * callSpeedDial checks it.
 */
private const val SPEED_DIAL_CALL_GRACE_MS = 900L

/**
 * Delay after letting go of an armed digit before speedDialWarning drops the arming; it is longer
 * than the call grace, so by then Call would no longer dial.
 */
private const val SPEED_DIAL_WARNING_DELAY_MS = 1000L

/**
 * Bundle keys for pendingSlot and pendingTarget, so a pick that outlives a recreation of this
 * activity still lands in the right place.
 */
private const val STATE_PENDING_SLOT = "pending_slot"

private const val STATE_PENDING_TARGET = "pending_target"

/**
 * Digit 0 opens the full app list instead of a slot, digits 1 to 9 select the slot with that
 * number, and any other mapping yields null so the caller falls back to default handling.
 */
private fun homeAction(keyCode: Int, number: Char): Action? = when (val action = KeyRouter.map(keyCode, number)) {
    NineAction.Up -> Action.Up
    NineAction.Down -> Action.Down
    NineAction.Select -> Action.Select
    NineAction.Left -> Action.LeftKey
    NineAction.Right -> Action.RightKey
    // On the home screen a tap of Star opens the menu and a hold opens settings (see starKey);
    // only in reorder mode does this action end reordering.
    NineAction.Star -> Action.ReorderToggle
    is NineAction.Digit -> if (action.n == 0) Action.BrowseAll else Action.Digit(action.n)
    else -> null
}

/** What a pending app pick is for; kept across recreation in STATE_PENDING_TARGET. */
private enum class PickTarget { SLOT, LEFT, RIGHT }

/**
 * The home screen: a status line, the upcoming calendar entries and the app slots, driven by the
 * keys that the help text in L9App.kt describes.
 */
class MainActivity : Activity() {

    /**
     * Built in onCreate and filled in by the render methods, so none may be touched before
     * onCreate has run.
     */
    private lateinit var clockView: TextView
    private lateinit var notificationDot: TextView
    private lateinit var batteryView: TextView
    private lateinit var eventsContainer: LinearLayout
    private lateinit var divider: View
    private lateinit var slotsContainer: LinearLayout
    private lateinit var scrollView: ScrollView
    private lateinit var menuSheet: MenuSheet

    /**
     * Whether the monospace font was applied at creation; onResume hands it to
     * recreateIfFontChanged and stops there when that returns true.
     */
    private var appliedMonospaceFont = false
    /**
     * One entry per slot, null for an empty slot; index i is shown as number i + 1, and Digit(n)
     * launches index n - 1.
     */
    private var slots: List<AppEntry?> = emptyList()
    private var events: List<CalendarEventEntry> = emptyList()
    private var batteryPercent: Int? = null
    /**
     * Index into slots of the highlighted row, kept between 0 and size - 1, or 0 when there are no
     * slots.
     */
    private var selectedIndex = 0
    /**
     * True after the Reorder menu item; every key then goes to reorderKey until Star or Back ends
     * it.
     */
    private var reordering = false

    /**
     * Set by pickApp and read once in onActivityResult; pendingSlot is the index selected when the
     * pick started, so the result goes to that slot.
     */
    private var pendingTarget: PickTarget? = null
    private var pendingSlot = 0

    // The digit held long enough to arm speed dial, and when it was let go (0 while still held).
    private var speedDialDigit: Int? = null
    private var speedDialReleasedAt = 0L
    /**
     * Tap-or-hold tracker for a digit press that has a speed-dial contact; null when the current
     * digit acted on press instead.
     */
    private var digitPress: LongPressKey? = null
    /**
     * Used only to post and cancel speedDialWarning.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Letting go without Call never dials; once the grace has passed, say how it is done.
    private val speedDialWarning = Runnable {
        // Nothing to warn about if the arming already ended, for example because Call or another
        // key cleared speedDialDigit first.
        val digit = speedDialDigit ?: return@Runnable
        endSpeedDial()
        Toast.makeText(this, "Not called: hold $digit and press Call", Toast.LENGTH_SHORT).show()
    }

    private val starKey = LongPressKey(onTap = { openMenu() }, onHold = { openSettings() })
    /**
     * Each side key launches its app on tap and offers relinking on hold; the key handlers feed
     * the onDown and onUp calls that LongPressKey uses to decide.
     */
    private val leftKey = LongPressKey(onTap = { launch(AppRepository.getLeftApp(this)) }, onHold = { pickApp(PickTarget.LEFT) })
    private val rightKey = LongPressKey(onTap = { launch(AppRepository.getRightApp(this)) }, onHold = { pickApp(PickTarget.RIGHT) })

    /**
     * The background lambda stores its result in events, which is then drawn; the entry count
     * setting is read anew on each request, so a changed count applies on the next reload.
     */
    private val eventsLoader = Reloader(
        background = { CalendarRepository.queryUpcomingEvents(this, CalendarRepository.getEntryCount(this)) },
        onResult = { events = it; renderEvents() },
    )

    /**
     * Every broadcast ends in renderStatus: battery changes update the percentage, the per-minute
     * time tick also reloads calendar entries, and the notifications broadcast needs no extra step
     * because renderStatus reads the repository flag.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_BATTERY_CHANGED -> batteryPercent = batteryPercentOf(intent)
                // Entries that have ended drop off as time passes.
                Intent.ACTION_TIME_TICK -> eventsLoader.request()
            }
            renderStatus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Remembered so that onResume can tell whether the font setting changed since this
        // instance was built.
        appliedMonospaceFont = applyConfiguredTheme()
        // Restores a pick still in progress when the activity was recreated.
        savedInstanceState?.let {
            pendingSlot = it.getInt(STATE_PENDING_SLOT)
            pendingTarget = it.getString(STATE_PENDING_TARGET)?.let(PickTarget::valueOf)
        }

        clockView = TextView(this).apply { applyRole(TextRole.TITLE) }
        notificationDot = TextView(this).apply {
            text = "\u25CF"
            applyRole(TextRole.ROW)
            setPadding(0, 0, ROW_SIDE_PADDING / 2, 0)
        }
        batteryView = TextView(this).apply { applyRole(TextRole.ROW) }
        // The clock takes the remaining width (weight 1), pushing the dot and the battery to the
        // right end.
        val statusLine = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(ROW_SIDE_PADDING, 12, ROW_SIDE_PADDING, 12)
            addView(clockView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(notificationDot)
            addView(batteryView)
        }
        eventsContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        divider = View(this).apply { setBackgroundColor(DIVIDER_GREY) }
        slotsContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scrollView = ScrollView(this).apply {
            addView(slotsContainer)
            isFocusable = false
            // Rows never take focus, so every key reaches onKeyDown.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(statusLine)
            addView(eventsContainer)
            // The divider is 2 pixels tall and spans the width less the side margins.
            addView(divider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2).apply {
                setMargins(ROW_SIDE_PADDING, 12, ROW_SIDE_PADDING, 12)
            })
            // Height 0 with weight 1 lets the slot list take the space that the status line,
            // entries and divider leave, scrolling when the slots overflow it.
            addView(scrollView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        menuSheet = MenuSheet(this)
        setContentView(FrameLayout(this).apply {
            addView(content)
            // Added last so the sheet is drawn over the home screen.
            addView(menuSheet)
        })
        hideStatusBar()

        // ACTION_NOTIFICATIONS_CHANGED is sent by NotificationListener addressed to this package;
        // RECEIVER_NOT_EXPORTED keeps other apps from reaching this receiver.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_TIME_TICK)
            addAction(ACTION_NOTIFICATIONS_CHANGED)
        }
        // The battery broadcast is sticky, so its last value comes back at once.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)?.let { batteryPercent = batteryPercentOf(it) }
    }

    override fun onResume() {
        super.onResume()
        if (recreateIfFontChanged(appliedMonospaceFont)) return
        // Settings may have changed while another screen was open.
        slots = AppRepository.loadSlots(this)
        // The slot count setting may have shrunk: for example index 7 with 5 slots becomes 4, and
        // an empty list gives 0.
        selectedIndex = selectedIndex.coerceIn(0, (slots.size - 1).coerceAtLeast(0))
        renderStatus()
        renderEvents()
        renderSlots()
        // Entries are first drawn from the last result, then reloaded so they become current.
        eventsLoader.request()
    }

    override fun onPause() {
        super.onPause()
        // A press whose release comes after the pause must not act.
        starKey.reset()
        leftKey.reset()
        rightKey.reset()
        // Dropping digitPress means a digit release after resuming finds no press to finish.
        digitPress?.reset()
        digitPress = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with registerReceiver in onCreate; the pending warning is removed so it cannot
        // run after destruction.
        unregisterReceiver(receiver)
        handler.removeCallbacks(speedDialWarning)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bar again whenever focus returns, for example after a dialog or another
        // screen.
        if (hasFocus) hideStatusBar()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_PENDING_SLOT, pendingSlot)
        outState.putString(STATE_PENDING_TARGET, pendingTarget?.name)
    }

    /**
     * Integer percentage from the battery extras: level 45 of scale 50 gives 90. A missing extra,
     * read as -1, or a zero scale gives null, which shows no percentage and never red.
     */
    private fun batteryPercentOf(intent: Intent): Int? {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        return if (level < 0 || scale <= 0) null else level * 100 / scale
    }

    private fun renderStatus() {
        // The clock is only as fresh as the last call, so the time tick broadcast keeps it up to
        // the minute.
        clockView.text = ClockFormat.format(this, System.currentTimeMillis())
        val battery = batteryPercent
        batteryView.text = battery?.let { "$it%" }.orEmpty()
        batteryView.setTextColor(if (battery != null && battery <= LOW_BATTERY_THRESHOLD) Palette.RED else Palette.GRAY_DIM)
        notificationDot.visibility = if (NotificationRepository.hasNotifications()) View.VISIBLE else View.GONE
    }

    private fun renderEvents() {
        // Rebuilt from scratch on each call, one line per entry in the order of events.
        eventsContainer.removeAllViews()
        // An entry starting 10 minutes from now gives 600000, inside 0..1800000, so it turns
        // white; one that began a minute ago gives -60000 and keeps the META colour.
        val now = System.currentTimeMillis()
        val today = LocalDate.now()
        for (event in events) {
            val time = if (event.allDay) "all day" else ClockFormat.format(this, event.startMillis)
            eventsContainer.addView(TextView(this).apply {
                // DateFmt.dayLabel labels the entry's date relative to today; day label, time and
                // title are separated by two spaces.
                text = "${DateFmt.dayLabel(event.date, today)}  $time  ${event.title}"
                applyRole(TextRole.META)
                // An entry about to start stands out.
                if (!event.allDay && event.startMillis - now in 0..SOON_WINDOW_MILLIS) setTextColor(Palette.WHITE)
                setPadding(ROW_SIDE_PADDING, 4, ROW_SIDE_PADDING, 4)
            })
        }
        // The divider shows only when there are entries and the setting is on.
        val dividerShown = events.isNotEmpty() && AppRepository.getShowCalendarDivider(this)
        divider.visibility = if (dividerShown) View.VISIBLE else View.GONE
    }

    private fun renderSlots() {
        // Rows are rebuilt on every move because the selected row's style and reorder arrow depend
        // on selectedIndex and reordering.
        slotsContainer.removeAllViews()
        val showIndices = AppRepository.getShowIndices(this)
        val fontSize = AppRepository.getHomeFontSize(this).toFloat()
        // The alignment setting sets the label's gravity only; the index column stays at the
        // start.
        val gravity = when (AppRepository.getAlignment(this)) {
            ListAlignment.LEFT -> Gravity.START
            ListAlignment.CENTER -> Gravity.CENTER_HORIZONTAL
            ListAlignment.RIGHT -> Gravity.END
        }
        slots.forEachIndexed { index, slot ->
            val selected = index == selectedIndex
            val row = LinearLayout(this).apply { setPadding(ROW_SIDE_PADDING, 3, ROW_SIDE_PADDING, 3) }
            if (showIndices) {
                row.addView(TextView(this).apply {
                    // One-based, matching the digit that launches this slot.
                    text = "${index + 1}"
                    textSize = fontSize
                    setTextColor(Palette.GRAY_MUTED)
                }, LinearLayout.LayoutParams(INDEX_COLUMN_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            row.addView(TextView(this).apply {
                // An empty slot still takes its row, so the digits keep matching the rows.
                val label = slot?.displayLabel ?: "(empty)"
                // In reorder mode the selected row carries an up-down arrow, since Up and Down now
                // move it.
                text = if (selected && reordering) "\u2195 $label" else label
                textSize = fontSize
                this.gravity = gravity
                applyRowSelectionStyle(selected)
                // Empty slots are faint unless selected, where the selection style wins.
                if (slot == null && !selected) setTextColor(Palette.GRAY_FAINT)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            slotsContainer.addView(row)
        }
        // Posted so that layout has run and the row's top is known.
        slotsContainer.getChildAt(selectedIndex)?.let { row -> scrollView.post { scrollView.smoothScrollTo(0, row.top) } }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Order matters. An open menu sheet takes every key, Call is tried for speed dial first,
        // any non-digit key ends speed-dial arming, and reorder mode takes keys before normal
        // handling.
        if (menuSheet.isShowing()) return menuSheet.handleKeyDown(keyCode, event)
        // With nothing armed or the grace passed, Call falls through to default handling.
        if (keyCode == KeyEvent.KEYCODE_CALL) return callSpeedDial() || super.onKeyDown(keyCode, event)
        val action = homeAction(keyCode, event.number)
        // Digit keys keep the arming, so a bounce of the held digit is still caught in digitDown.
        if (action !is Action.Digit && action != Action.BrowseAll) endSpeedDial()
        if (reordering) return reorderKey(keyCode, action)
        // A held key repeats its down; only the first counts for tap and hold.
        val first = event.repeatCount == 0
        when (action) {
            Action.Up -> moveSelection(-1)
            Action.Down -> moveSelection(1)
            // With no slots getOrNull gives null, and launch then does nothing.
            Action.Select -> launch(slots.getOrNull(selectedIndex))
            Action.LeftKey -> if (first) leftKey.onDown()
            Action.RightKey -> if (first) rightKey.onDown()
            Action.ReorderToggle -> if (first) starKey.onDown()
            Action.BrowseAll, is Action.Digit -> if (first) digitDown(action)
            // Back has nowhere to go from the home screen.
            null -> return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event)
        }
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Releases are routed without checking the menu sheet or reorder mode, so a release whose
        // press was consumed elsewhere still reaches its tracker's onUp.
        when (homeAction(keyCode, event.number)) {
            Action.LeftKey -> leftKey.onUp()
            Action.RightKey -> rightKey.onUp()
            Action.ReorderToggle -> starKey.onUp()
            Action.BrowseAll, is Action.Digit -> digitUp()
            else -> return super.onKeyUp(keyCode, event)
        }
        return true
    }

    /**
     * Every key is consumed in reorder mode, even those with no effect, so nothing launches while
     * slots are moved; Star or Back leaves the mode and redraws without the arrow.
     */
    private fun reorderKey(keyCode: Int, action: Action?): Boolean {
        when {
            action == Action.Up -> swapSelected(-1)
            action == Action.Down -> swapSelected(1)
            action == Action.ReorderToggle || keyCode == KeyEvent.KEYCODE_BACK -> {
                reordering = false
                renderSlots()
            }
        }
        return true
    }

    private fun moveSelection(direction: Int) {
        if (slots.isEmpty()) return
        // Wraps at both ends, as the other lists do.
        selectedIndex = (selectedIndex + direction + slots.size) % slots.size
        renderSlots()
    }

    /** Swaps the selected slot with its neighbour and saves; the ends don't wrap. */
    private fun swapSelected(direction: Int) {
        // Up at index 0 gives -1 and Down at the last index gives size, both outside the indices,
        // so nothing moves.
        val other = selectedIndex + direction
        if (other !in slots.indices) return
        // The swap is made on a copy and saved at once; the selection then follows the moved slot,
        // so repeated presses keep carrying it.
        slots = slots.toMutableList().also { Collections.swap(it, selectedIndex, other) }
        AppRepository.saveSlots(this, slots)
        selectedIndex = other
        renderSlots()
    }

    /**
     * BrowseAll opens the picker in direct-launch mode; digit n selects and launches slot n - 1
     * only when that many slots exist, so digit 7 with 5 slots does nothing.
     */
    private fun perform(action: Action) {
        when (action) {
            Action.BrowseAll -> startActivity(
                Intent(this, AppPickerActivity::class.java).putExtra(AppPickerActivity.EXTRA_LAUNCH_DIRECTLY, true)
            )
            is Action.Digit -> if (action.n <= slots.size) {
                selectedIndex = action.n - 1
                renderSlots()
                launch(slots[selectedIndex])
            }
            else -> Unit
        }
    }

    private fun digitDown(action: Action) {
        // BrowseAll counts as digit 0, so a speed-dial contact on 0 works like one on 1 to 9.
        val digit = (action as? Action.Digit)?.n ?: 0
        // A bounce of the held digit's key soon after letting go keeps the hold going.
        if (digit == speedDialDigit && speedDialReleasedAt != 0L &&
            SystemClock.uptimeMillis() - speedDialReleasedAt < SPEED_DIAL_RELEASE_DEBOUNCE_MS
        ) {
            // The hold counts as unbroken and the warning is cancelled: released at t and pressed
            // again at t + 200 ms keeps the arming, while t + 400 ms starts over.
            speedDialReleasedAt = 0L
            handler.removeCallbacks(speedDialWarning)
            return
        }
        // Any other digit press drops an earlier arming before this press is handled.
        endSpeedDial()
        // Without a contact there is no hold to tell apart, so the digit acts on press.
        if (SpeedDialRepository.loadContacts(this)[digit] == null) {
            perform(action)
            return
        }
        // A digit with a contact acts on release, so that holding it can arm speed dial instead.
        digitPress = LongPressKey(onTap = { perform(action) }, onHold = { speedDialDigit = digit })
            .also { it.onDown() }
    }

    /**
     * Finishes the tap-or-hold decision for a digit with a contact. If the hold armed speed dial,
     * the release time starts both the call grace and the warning timer.
     */
    private fun digitUp() {
        digitPress?.onUp()
        digitPress = null
        // The release-time check keeps a second release from restarting the timer.
        if (speedDialDigit != null && speedDialReleasedAt == 0L) {
            speedDialReleasedAt = SystemClock.uptimeMillis()
            handler.postDelayed(speedDialWarning, SPEED_DIAL_WARNING_DELAY_MS)
        }
    }

    /**
     * Clears the arming and cancels any pending warning, so the warning cannot fire for an arming
     * that is over.
     */
    private fun endSpeedDial() {
        speedDialDigit = null
        speedDialReleasedAt = 0L
        handler.removeCallbacks(speedDialWarning)
    }

    /** Calls the armed digit's contact while it is held or within the grace after letting go. */
    private fun callSpeedDial(): Boolean {
        val digit = speedDialDigit ?: return false
        val releasedAt = speedDialReleasedAt
        // The arming is cleared before the checks, so one Call press uses it up whether or not it
        // dials.
        endSpeedDial()
        // A held digit, with release time 0, always passes; after release, Call 600 ms later dials
        // and 950 ms later does not.
        if (releasedAt != 0L && SystemClock.uptimeMillis() - releasedAt > SPEED_DIAL_CALL_GRACE_MS) return false
        // The contact is reloaded, so one removed since arming is not called.
        val contact = SpeedDialRepository.loadContacts(this)[digit] ?: return false
        if (!SpeedDialRepository.hasCallPermission(this)) {
            Toast.makeText(this, "Call permission needed: see Settings > Speed dial", Toast.LENGTH_SHORT).show()
        } else {
            startActivity(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", contact.phoneNumber, null)))
        }
        // True even without permission, so that Call press is consumed after the hint.
        return true
    }

    /**
     * A null entry, such as an empty slot, does nothing; a failed launch shows a short message.
     */
    private fun launch(entry: AppEntry?) {
        if (entry != null && !AppRepository.launchApp(this, entry)) {
            Toast.makeText(this, "Couldn't open that app", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openMenu() {
        // The menu acts on the selected slot; Rename is disabled when that slot is empty.
        val slot = slots.getOrNull(selectedIndex)
        menuSheet.show(listOf(
            MenuItem("Link app") { pickApp(PickTarget.SLOT) },
            MenuItem("Rename", enabled = slot != null) { slot?.let(::rename) },
            MenuItem("Reorder") {
                reordering = true
                renderSlots()
            },
            MenuItem("Settings") { openSettings() },
        ))
    }

    private fun openSettings() {
        // Opens the shared settings screen with the settings activity class given by Nine.app.
        startActivity(NineSettingsActivity.intentFor(this, Nine.app.settingsActivity))
    }

    private fun rename(app: AppEntry) {
        showRenameDialog(app.displayLabel) { label ->
            AppRepository.setCustomLabel(this, app.packageName, app.activityName, label)
            // Slots are reloaded after saving, so the new label comes from AppRepository.
            slots = AppRepository.loadSlots(this)
            renderSlots()
        }
    }

    private fun pickApp(target: PickTarget) {
        // What the pick is for and which slot was selected; onActivityResult reads both.
        pendingTarget = target
        pendingSlot = selectedIndex
        val current = when (target) {
            PickTarget.SLOT -> slots.getOrNull(selectedIndex)
            PickTarget.LEFT -> AppRepository.getLeftApp(this)
            PickTarget.RIGHT -> AppRepository.getRightApp(this)
        }
        val intent = Intent(this, AppPickerActivity::class.java)
            .putExtra(AppPickerActivity.EXTRA_ALLOW_CLEAR, current != null)
        startActivityForResult(intent, REQUEST_PICK_APP)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK_APP) return
        val target = pendingTarget
        // Cleared whatever the result, so a cancelled pick leaves nothing pending.
        pendingTarget = null
        if (resultCode != RESULT_OK || data == null || target == null) return
        // A clear reply stores null; otherwise the three extras build the entry.
        val entry = if (data.getBooleanExtra(AppPickerActivity.EXTRA_CLEAR, false)) null
        else AppEntry(
            data.getStringExtra(AppPickerActivity.EXTRA_PACKAGE_NAME)!!,
            data.getStringExtra(AppPickerActivity.EXTRA_ACTIVITY_NAME)!!,
            data.getStringExtra(AppPickerActivity.EXTRA_LABEL)!!,
        )
        // onResume follows and shows the change.
        when (target) {
            // Works on a fresh load because after a recreation the slots field stays empty until
            // onResume. A pendingSlot beyond the current count, for example after the slot count
            // shrank, is ignored.
            PickTarget.SLOT -> AppRepository.saveSlots(this, AppRepository.loadSlots(this).toMutableList().also {
                if (pendingSlot in it.indices) it[pendingSlot] = entry
            })
            PickTarget.LEFT -> AppRepository.setLeftApp(this, entry)
            PickTarget.RIGHT -> AppRepository.setRightApp(this, entry)
        }
    }
}
