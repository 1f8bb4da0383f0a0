package life.furrer.l9

import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Instances
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The device under Robolectric: what a test sets up there, as Android would hold it. */
val app: Context get() = RuntimeEnvironment.getApplication()

/** Installs an app with one launcher activity labelled [label], and returns that activity. */
fun installApp(label: String): ComponentName {
    val pkg = "com.example." + label.lowercase().filter { it.isLetter() }
    val component = ComponentName(pkg, "$pkg.Main")
    val packages = shadowOf(app.packageManager)
    packages.addActivityIfNotPresent(component).apply {
        nonLocalizedLabel = label
        exported = true
    }
    packages.addIntentFilterForActivity(
        component,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
    )
    return component
}

/** Lets the device's clock run on by [millis], running what falls due. */
fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

/** Waits for work that runs off the main thread, such as a Reloader's, to hand in its result. */
fun waitUntil(what: String, condition: () -> Boolean) {
    repeat(500) {
        if (condition()) return
        Thread.sleep(10)
        idle()
    }
    fail(what)
}

fun grant(vararg permissions: String) = shadowOf(app as Application).grantPermissions(*permissions)

fun calendar(id: Long, name: String) = DeviceRows.add("calendars", Calendars._ID to id, Calendars.CALENDAR_DISPLAY_NAME to name)

fun event(title: String, begin: Long, end: Long, allDay: Boolean = false, calendarId: Long = 1) = DeviceRows.add(
    "instances", Instances.TITLE to title, Instances.BEGIN to begin, Instances.END to end,
    Instances.ALL_DAY to if (allDay) 1 else 0, Instances.CALENDAR_ID to calendarId,
)

/**
 * A provider of the device, such as the calendar's or the contacts': the rows that a test puts
 * there. Like the calendar's, it answers instance queries for the window in the URI only.
 */
class DeviceRows : ContentProvider() {
    companion object {
        /** Rows by the first segment of their URI's path, such as "calendars" or "data". */
        val tables = mutableMapOf<String, MutableList<Map<String, Any?>>>()

        fun install(authority: String, vararg permissions: String) {
            tables.clear()
            Robolectric.setupContentProvider(DeviceRows::class.java, authority)
            grant(*permissions)
        }

        fun add(table: String, vararg values: Pair<String, Any?>) {
            tables.getOrPut(table) { mutableListOf() } += mapOf(*values)
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val segments = uri.pathSegments
        var rows: List<Map<String, Any?>> = tables[segments[0]].orEmpty()
        if (segments[0] == "instances") rows = rows.filter {
            (it[Instances.BEGIN] as Long) < segments[3].toLong() && (it[Instances.END] as Long) > segments[2].toLong()
        }.sortedBy { it[Instances.BEGIN] as Long }
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: emptyArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
