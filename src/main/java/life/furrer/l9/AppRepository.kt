/*
 * Stores the launcher's settings in the shared preferences store that NinePrefs returns. Display
 * options are kept as plain keys. The home slots and the left and right apps are kept as JSON
 * strings. Per-component label and hidden overrides are kept as one JSON object keyed by
 * "package/activity". Each read that yields AppEntry values (slots, single apps, installed-app
 * query) passes every entry through withOverride, so overrides are applied at load time and are
 * never saved inside the entries. All writes use apply(), and launchApp reports a failed start as
 * false instead of throwing.
 */
package life.furrer.l9

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import life.furrer.nine.core.prefs.NinePrefs
import org.json.JSONArray
import org.json.JSONObject

object AppRepository {

    private const val KEY_SLOTS = "slots"
    private const val KEY_APP_OVERRIDES = "app_overrides"
    private const val KEY_SLOT_COUNT = "slot_count"
    private const val KEY_SHOW_INDICES = "show_indices"
    private const val KEY_SHOW_CALENDAR_DIVIDER = "show_calendar_divider"
    private const val KEY_BLACK_WALLPAPER_ENABLED = "black_wallpaper_enabled"
    private const val KEY_HOME_FONT_SIZE = "home_font_size"
    /**
     * Public, so code outside this object can read the default font size, for example to reset to
     * it.
     */
    const val DEFAULT_HOME_FONT_SIZE = 30
    private const val KEY_BROWSE_FONT_SIZE = "browse_font_size"
    const val DEFAULT_BROWSE_FONT_SIZE = 28
    private const val KEY_ALIGNMENT = "list_alignment"

    private const val KEY_LEFT_APP = "left_app"
    private const val KEY_RIGHT_APP = "right_app"
    private const val DEFAULT_SLOT_COUNT = 4

    /**
     * Defaults to 4. loadSlots sizes its result from this value, so changing the count pads or
     * truncates the loaded list without rewriting the stored slot JSON.
     */
    fun getSlotCount(context: Context): Int = prefs(context).getInt(KEY_SLOT_COUNT, DEFAULT_SLOT_COUNT)

    fun setSlotCount(context: Context, count: Int) {
        prefs(context).edit().putInt(KEY_SLOT_COUNT, count).apply()
    }

    fun getShowIndices(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SHOW_INDICES, true)

    fun setShowIndices(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_SHOW_INDICES, value).apply()
    }

    fun getShowCalendarDivider(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SHOW_CALENDAR_DIVIDER, true)

    fun setShowCalendarDivider(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_SHOW_CALENDAR_DIVIDER, value).apply()
    }

    fun isBlackWallpaperEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BLACK_WALLPAPER_ENABLED, false)

    fun setBlackWallpaperEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_BLACK_WALLPAPER_ENABLED, value).apply()
    }

    fun getHomeFontSize(context: Context): Int =
        prefs(context).getInt(KEY_HOME_FONT_SIZE, DEFAULT_HOME_FONT_SIZE)

    fun setHomeFontSize(context: Context, value: Int) {
        prefs(context).edit().putInt(KEY_HOME_FONT_SIZE, value).apply()
    }

    fun getBrowseFontSize(context: Context): Int =
        prefs(context).getInt(KEY_BROWSE_FONT_SIZE, DEFAULT_BROWSE_FONT_SIZE)

    fun setBrowseFontSize(context: Context, value: Int) {
        prefs(context).edit().putInt(KEY_BROWSE_FONT_SIZE, value).apply()
    }

    fun getAlignment(context: Context): ListAlignment {
        // A missing key returns LEFT. So does a stored name that matches no ListAlignment
        // constant, because valueOf then throws and runCatching turns that into the default.
        val name = prefs(context).getString(KEY_ALIGNMENT, null) ?: return ListAlignment.LEFT
        return runCatching { ListAlignment.valueOf(name) }.getOrDefault(ListAlignment.LEFT)
    }

    fun setAlignment(context: Context, value: ListAlignment) {
        prefs(context).edit().putString(KEY_ALIGNMENT, value.name).apply()
    }

    /**
     * The result always has exactly getSlotCount entries. Stored JSON longer than that is ignored
     * and shorter JSON is padded with nulls. For example, count 4 with stored [A, null] gives [A,
     * null, null, null]. A JSON null (or any non-object) at a position yields null, because
     * optJSONObject returns null for it.
     */
    fun loadSlots(context: Context): List<AppEntry?> {
        val size = getSlotCount(context)
        val stored = prefs(context).getString(KEY_SLOTS, null)
        if (stored == null) return MutableList(size) { null }
        val array = JSONArray(stored)
        val overrides = loadOverrides(context)
        return MutableList<AppEntry?>(size) { null }.also {
            // minOf keeps the index inside both the result list and the stored array.
            for (i in 0 until minOf(size, array.length())) {
                it[i] = array.optJSONObject(i)?.let { j -> AppEntry.fromJson(j).withOverride(overrides) }
            }
        }
    }

    fun saveSlots(context: Context, slots: List<AppEntry?>) {
        val array = JSONArray()
        // Empty slots are written as JSONObject.NULL so each later entry keeps its position. The
        // array length is the length of the given list, not the slot count.
        for (slot in slots) array.put(slot?.toJson() ?: JSONObject.NULL)
        prefs(context).edit().putString(KEY_SLOTS, array.toString()).apply()
    }

    fun getLeftApp(context: Context): AppEntry? = loadSingleApp(context, KEY_LEFT_APP)
    fun setLeftApp(context: Context, entry: AppEntry?) = saveSingleApp(context, KEY_LEFT_APP, entry)
    fun getRightApp(context: Context): AppEntry? = loadSingleApp(context, KEY_RIGHT_APP)
    fun setRightApp(context: Context, entry: AppEntry?) = saveSingleApp(context, KEY_RIGHT_APP, entry)

    /**
     * A missing key returns null. A stored value that is not a JSON object makes the JSONObject
     * constructor throw JSONException.
     */
    private fun loadSingleApp(context: Context, key: String): AppEntry? {
        val stored = prefs(context).getString(key, null) ?: return null
        return AppEntry.fromJson(JSONObject(stored)).withOverride(loadOverrides(context))
    }

    private fun saveSingleApp(context: Context, key: String, entry: AppEntry?) {
        // A null entry removes the key, so the matching getter returns null afterwards.
        if (entry == null) prefs(context).edit().remove(key).apply()
        else prefs(context).edit().putString(key, entry.toJson().toString()).apply()
    }

    /**
     * Gives one entry per activity that resolves MAIN/LAUNCHER, so a package with two launcher
     * activities appears twice. Overrides are applied before filtering so that the stored hidden
     * flag is honoured. Sorting on the lowercased displayLabel makes the order case-insensitive,
     * for example "bank" before "Camera".
     */
    fun queryInstalledApps(context: Context, includeHidden: Boolean = false): List<AppEntry> {
        val pm = context.packageManager
        val overrides = loadOverrides(context)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return pm.queryIntentActivities(intent, 0)
            .map { r ->
                AppEntry(
                    packageName = r.activityInfo.packageName,
                    activityName = r.activityInfo.name,
                    label = r.loadLabel(pm).toString(),
                ).withOverride(overrides)
            }
            .filter { includeHidden || !it.hidden }
            .sortedBy { it.displayLabel.lowercase() }
    }

    /**
     * Both the override lookup and override storage use this "package/activity" form, so the two
     * must agree.
     */
    private fun componentKey(packageName: String, activityName: String) = "$packageName/$activityName"

    private fun AppEntry.withOverride(overrides: Map<String, AppOverride>): AppEntry {
        // Entries with no override come back unchanged. Otherwise both customLabel and hidden are
        // replaced from the override.
        val override = overrides[componentKey(packageName, activityName)] ?: return this
        return copy(customLabel = override.customLabel, hidden = override.hidden)
    }

    /**
     * A missing key gives an empty map. A value under a key that is not an object makes
     * getJSONObject throw.
     */
    fun loadOverrides(context: Context): Map<String, AppOverride> {
        val stored = prefs(context).getString(KEY_APP_OVERRIDES, null) ?: return emptyMap()
        val obj = JSONObject(stored)
        return obj.keys().asSequence().associateWith { key ->
            val item = obj.getJSONObject(key)
            AppOverride(
                customLabel = item.optString("customLabel").takeIf { it.isNotEmpty() },
                hidden = item.optBoolean("hidden", false),
            )
        }
    }

    /**
     * Rewrites the whole override object each call. An override with no label and hidden false is
     * dropped, so clearing both removes the component's entry.
     */
    private fun saveOverrides(context: Context, overrides: Map<String, AppOverride>) {
        val obj = JSONObject()
        for ((key, o) in overrides) {
            if (o.customLabel != null || o.hidden) {
                obj.put(key, JSONObject().apply {
                    if (o.customLabel != null) put("customLabel", o.customLabel)
                    put("hidden", o.hidden)
                })
            }
        }
        prefs(context).edit().putString(KEY_APP_OVERRIDES, obj.toString()).apply()
    }

    /**
     * Read-modify-write over the whole map. A null label keeps the existing hidden flag, and if
     * that flag is false the entry disappears on save.
     */
    fun setCustomLabel(context: Context, packageName: String, activityName: String, label: String?) {
        val key = componentKey(packageName, activityName)
        val overrides = loadOverrides(context).toMutableMap()
        overrides[key] = (overrides[key] ?: AppOverride()).copy(customLabel = label)
        saveOverrides(context, overrides)
    }

    /**
     * Same read-modify-write as setCustomLabel; hiding keeps any custom label.
     */
    fun setHidden(context: Context, packageName: String, activityName: String, hidden: Boolean) {
        val key = componentKey(packageName, activityName)
        val overrides = loadOverrides(context).toMutableMap()
        overrides[key] = (overrides[key] ?: AppOverride()).copy(hidden = hidden)
        saveOverrides(context, overrides)
    }

    /**
     * Returns true once startActivity returns. ActivityNotFoundException (component no longer
     * present) and SecurityException (activity not startable by this app) both give false, and any
     * other exception propagates.
     */
    fun launchApp(activity: Activity, entry: AppEntry): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                setComponent(ComponentName(entry.packageName, entry.activityName))
                // NEW_TASK with RESET_TASK_IF_NEEDED opens the app in its own task, as a launcher
                // tap does.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            }
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * Every read and write in this object goes through this one store.
     */
    private fun prefs(context: Context): SharedPreferences = NinePrefs.of(context)
}
