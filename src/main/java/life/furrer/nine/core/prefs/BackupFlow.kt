/*
 * Saves the settings file behind NinePrefs.of to a JSON document the user picks, and restores them
 * from such a file, through the system document picker. export and confirmImport only start a
 * picker with their own request code; the host activity must pass its onActivityResult arguments
 * on to handleActivityResult, which writes or reads the file, shows a toast and then calls onDone.
 * In the file each preference key maps to an object holding a "type" tag and a "value", which
 * readSettings uses to pick the matching editor call.
 */
package life.furrer.nine.core.prefs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.io.IOException
import life.furrer.nine.core.Nine
import life.furrer.nine.core.ui.dialogThemeResId
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * handleActivityResult acts only on these two codes, so any other request of the host activity
 * must use different codes.
 */
private const val REQUEST_EXPORT = 9001
private const val REQUEST_IMPORT = 9002
private const val MIME_JSON = "application/json"

/**
 * Exports every setting of [NinePrefs.of] to a file the user picks, and imports such a file back.
 * Each value is written with its type, so an Int stays an Int and a Long a Long.
 */
object BackupFlow {

    fun export(activity: Activity) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(MIME_JSON)
            .putExtra(Intent.EXTRA_TITLE, "${Nine.app.id}-settings.json")
        activity.startActivityForResult(intent, REQUEST_EXPORT)
    }

    fun confirmImport(activity: Activity) {
        // Import asks first because it replaces every setting; the picker opens only from the
        // positive button.
        AlertDialog.Builder(activity, activity.dialogThemeResId())
            .setTitle("Import settings")
            .setMessage("Replace all settings with the ones in a backup file?")
            .setPositiveButton("Choose file") { _, _ ->
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(MIME_JSON)
                activity.startActivityForResult(intent, REQUEST_IMPORT)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Writes or reads the file picked for one of this flow's requests; other requests are ignored. */
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?, onDone: () -> Unit) {
        // Other requests return with no toast and without calling onDone.
        if (requestCode != REQUEST_EXPORT && requestCode != REQUEST_IMPORT) return
        val uri = data?.data
        // A cancelled picker or a result without a URI also returns silently, and onDone is not
        // called.
        if (resultCode != Activity.RESULT_OK || uri == null) return
        val exporting = requestCode == REQUEST_EXPORT
        // I/O errors give a message per direction and JSON errors a single message; exceptions of
        // other types are not caught here.
        val message = try {
            if (exporting) writeSettings(activity, uri) else readSettings(activity, uri)
            if (exporting) "Settings exported" else "Settings imported"
        } catch (e: IOException) {
            if (exporting) "Couldn't export settings" else "Couldn't import settings"
        } catch (e: JSONException) {
            "Not a settings backup"
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        // Runs after both success and a caught failure, so the caller can refresh what it shows.
        onDone()
    }

    private fun writeSettings(activity: Activity, uri: Uri) {
        val json = JSONObject()
        for ((key, value) in NinePrefs.of(activity).all) {
            // Float is written as a double because JSON has no float type, and readSettings turns
            // it back into a Float; a string set becomes a JSON array. Values of any other type
            // are skipped.
            val entry = when (value) {
                is Boolean -> typed("boolean", value)
                is Int -> typed("int", value)
                is Long -> typed("long", value)
                is Float -> typed("float", value.toDouble())
                is String -> typed("string", value)
                is Set<*> -> typed("string_set", JSONArray(value))
                else -> continue
            }
            json.put(key, entry)
        }
        val out = activity.contentResolver.openOutputStream(uri) ?: throw IOException("no output for $uri")
        // toString(2) indents by two spaces; use closes the writer and the stream beneath it.
        out.bufferedWriter().use { it.write(json.toString(2)) }
    }

    /** The whole file is read before anything is changed, so a broken file leaves the settings. */
    private fun readSettings(activity: Activity, uri: Uri) {
        val input = activity.contentResolver.openInputStream(uri) ?: throw IOException("no input for $uri")
        val json = JSONObject(input.bufferedReader().use { it.readText() })
        // clear() only stages removal of all keys; nothing is stored until commit, so a throw in
        // the loop below drops every staged change.
        val editor = NinePrefs.of(activity).edit().clear()
        for (key in json.keys()) {
            val entry = json.getJSONObject(key)
            when (val type = entry.getString("type")) {
                "boolean" -> editor.putBoolean(key, entry.getBoolean("value"))
                "int" -> editor.putInt(key, entry.getInt("value"))
                "long" -> editor.putLong(key, entry.getLong("value"))
                "float" -> editor.putFloat(key, entry.getDouble("value").toFloat())
                "string" -> editor.putString(key, entry.getString("value"))
                "string_set" -> {
                    val array = entry.getJSONArray("value")
                    // The array is read into a set, so repeated strings collapse to one.
                    editor.putStringSet(key, (0 until array.length()).map { array.getString(it) }.toSet())
                }
                else -> throw JSONException("unknown type $type")
            }
        }
        // commit writes synchronously, so the new values are stored before handleActivityResult
        // shows its toast and calls onDone.
        editor.commit()
    }

    private fun typed(type: String, value: Any): JSONObject = JSONObject().put("type", type).put("value", value)
}
