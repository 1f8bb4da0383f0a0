/*
 * Adds this app's own rows to the shared settings screen: slots, list look, side-key apps,
 * calendar, notification access and speed dial, plus two theme extras. Each row reads and writes
 * its value through the repositories with get and set lambdas, and MainActivity reads these again
 * when it resumes or redraws. Side-key picks go to AppPickerActivity and come back in
 * onActivityResult, which stores the app and calls refresh so the shown values update. The
 * wallpaper and notification access rows ask in a dialog before acting.
 */
package life.furrer.l9

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.Toast
import java.io.IOException
import life.furrer.nine.core.NineSurface
import life.furrer.nine.core.settings.NineSettingsActivity
import life.furrer.nine.core.settings.SectionScope
import life.furrer.nine.core.settings.SettingsScreen
import life.furrer.nine.core.ui.dialogThemeResId

/**
 * The home screen shows one row per slot, and at most nine keeps every slot reachable by the
 * digits 1 to 9 that launch slots.
 */
private const val MIN_SLOT_COUNT = 1

private const val MAX_SLOT_COUNT = 9

/**
 * Zero is allowed, meaning no calendar entries are asked for.
 */
private const val MIN_CALENDAR_ENTRIES = 0

private const val MAX_CALENDAR_ENTRIES = 9

/**
 * Both font rows use these bounds with a step of 2.
 */
private const val MIN_FONT_SIZE = 14

private const val MAX_FONT_SIZE = 48

/**
 * Request codes for the two side-key picks; onActivityResult uses them to tell which side a reply
 * is for.
 */
private const val REQUEST_PICK_LEFT_APP = 300

private const val REQUEST_PICK_RIGHT_APP = 301

class SettingsActivity : NineSettingsActivity() {

    override fun buildAppSections(screen: SettingsScreen, surface: NineSurface) {
        screen.section("Apps") {
            intRange("Home screen items", MIN_SLOT_COUNT, MAX_SLOT_COUNT,
                get = { AppRepository.getSlotCount(this@SettingsActivity) },
                set = { AppRepository.setSlotCount(this@SettingsActivity, it) })
            toggle("Show indices",
                get = { AppRepository.getShowIndices(this@SettingsActivity) },
                set = { AppRepository.setShowIndices(this@SettingsActivity, it) })
            choice("Alignment",
                options = { ListAlignment.values().toList() },
                get = { AppRepository.getAlignment(this@SettingsActivity) },
                set = { AppRepository.setAlignment(this@SettingsActivity, it ?: ListAlignment.LEFT) },
                render = { it.name.lowercase() })
            intRange("Home screen font size", MIN_FONT_SIZE, MAX_FONT_SIZE, step = 2,
                get = { AppRepository.getHomeFontSize(this@SettingsActivity) },
                set = { AppRepository.setHomeFontSize(this@SettingsActivity, it) })
            intRange("Browse all apps font size", MIN_FONT_SIZE, MAX_FONT_SIZE, step = 2,
                get = { AppRepository.getBrowseFontSize(this@SettingsActivity) },
                set = { AppRepository.setBrowseFontSize(this@SettingsActivity, it) })
            action("Left key",
                value = { AppRepository.getLeftApp(this@SettingsActivity)?.displayLabel ?: "not set" }) {
                    // Clearing is offered only when the left key already has an app; the request
                    // code tells onActivityResult which side to set.
                    startActivityForResult(Intent(this@SettingsActivity, AppPickerActivity::class.java)
                        .putExtra(AppPickerActivity.EXTRA_ALLOW_CLEAR, AppRepository.getLeftApp(this@SettingsActivity) != null), REQUEST_PICK_LEFT_APP)
                }
            action("Right key",
                value = { AppRepository.getRightApp(this@SettingsActivity)?.displayLabel ?: "not set" }) {
                    // Same as the left key, but the reply is stored for the right key.
                    startActivityForResult(Intent(this@SettingsActivity, AppPickerActivity::class.java)
                        .putExtra(AppPickerActivity.EXTRA_ALLOW_CLEAR, AppRepository.getRightApp(this@SettingsActivity) != null), REQUEST_PICK_RIGHT_APP)
                }
        }
        screen.section("Calendar") {
            intRange("Calendar entries", MIN_CALENDAR_ENTRIES, MAX_CALENDAR_ENTRIES,
                get = { CalendarRepository.getEntryCount(this@SettingsActivity) },
                set = { CalendarRepository.setEntryCount(this@SettingsActivity, it) })
            action("Calendars",
                value = { calendarsSummary() }) {
                    startActivity(Intent(this@SettingsActivity, CalendarSelectionActivity::class.java))
                }
        }
        screen.section("Notifications") {
            action("Notification access",
                value = { if (NotificationRepository.isListenerEnabled(this@SettingsActivity)) "granted" else "not granted" }) {
                    confirmOpenNotificationSettings()
                }
        }
        screen.section("Speed dial") {
            action("Speed dial contacts",
                value = { "${SpeedDialRepository.loadContacts(this@SettingsActivity).size} set" }) {
                    startActivity(Intent(this@SettingsActivity, SpeedDialSettingsActivity::class.java))
                }
        }
    }

    override fun buildThemeExtras(scope: SectionScope) {
        // Turning this off hides the divider even when calendar entries are shown.
        scope.toggle("Calendar divider",
            get = { AppRepository.getShowCalendarDivider(this) },
            set = { AppRepository.setShowCalendarDivider(this, it) })
        scope.toggle("Set black wallpapers",
            on = "enabled", off = "disabled",
            get = { AppRepository.isBlackWallpaperEnabled(this) },
            set = { if (it) confirmEnableBlackWallpapers() else AppRepository.setBlackWallpaperEnabled(this, false) })
    }

    /**
     * A null stored selection means all calendars. With 5 calendars and 2 selected the result is
     * "2 of 5" and with none selected it is "none"; no calendars at all gives "none found" before
     * the selection is compared.
     */
    fun calendarsSummary(): String {
        if (!CalendarRepository.hasPermission(this)) return "permission needed"
        val all = CalendarRepository.queryCalendars(this)
        val selection = CalendarRepository.getSelectedCalendarIds(this) ?: all.map { it.id }.toSet()
        return if (all.isEmpty()) "none found"
        else if (selection.size == all.size) "all"
        else if (selection.isEmpty()) "none"
        else "${selection.size} of ${all.size}"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick changes nothing, and refresh is not called.
        if (resultCode != Activity.RESULT_OK || data == null) return
        if (requestCode == REQUEST_PICK_LEFT_APP || requestCode == REQUEST_PICK_RIGHT_APP) {
            // A clear reply stores null for that side; otherwise the three extras build the entry.
            val entry = if (data.getBooleanExtra(AppPickerActivity.EXTRA_CLEAR, false)) null
            else AppEntry(
                data.getStringExtra(AppPickerActivity.EXTRA_PACKAGE_NAME)!!,
                data.getStringExtra(AppPickerActivity.EXTRA_ACTIVITY_NAME)!!,
                data.getStringExtra(AppPickerActivity.EXTRA_LABEL)!!
            )
            if (requestCode == REQUEST_PICK_LEFT_APP) AppRepository.setLeftApp(this, entry)
            else AppRepository.setRightApp(this, entry)
            // Redraws the rows so the side-key value shows the new app.
            refresh()
        }
    }

    fun confirmOpenNotificationSettings() {
        AlertDialog.Builder(this, dialogThemeResId())
            .setTitle("Notification access")
            .setMessage("L9 shows a dot next to the battery level when you have notifications. It never reads notification content. Enable \"L9\" on the next screen.")
            .setPositiveButton("Open settings") { _, _ ->
                startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Asks before replacing both the lock and home screen wallpapers with solid black. */
    private fun confirmEnableBlackWallpapers() {
        AlertDialog.Builder(this, dialogThemeResId())
            .setTitle("Black wallpapers")
            .setMessage("Replace your current lock screen and home screen wallpapers with solid black?")
            .setPositiveButton("Set") { _, _ -> setWallpapersBlack() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun setWallpapersBlack() {
        // A 1 by 1 bitmap filled with black is what gets set for both screens.
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLACK)
        try {
            // FLAG_LOCK or FLAG_SYSTEM sets the lock and home wallpaper in one call; a failure
            // here throws IOException and skips storing the setting.
            WallpaperManager.getInstance(this).setBitmap(
                bitmap, null, false,
                WallpaperManager.FLAG_LOCK or WallpaperManager.FLAG_SYSTEM
            )
            // Stored as enabled only after the wallpapers were set without error.
            AppRepository.setBlackWallpaperEnabled(this, true)
            Toast.makeText(this, "Wallpapers set to black", Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            Toast.makeText(this, "Couldn't set wallpapers", Toast.LENGTH_SHORT).show()
        } finally {
            // Recycled and refreshed whether or not setting succeeded, so the toggle shows the
            // stored value.
            bitmap.recycle()
            refresh()
        }
    }
}
