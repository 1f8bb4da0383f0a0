/*
 * Stores speed-dial contacts in shared preferences as one JSON object keyed by digit, each value
 * holding name and phoneNumber. setContact loads the whole map, changes one digit and writes the
 * whole object back as one string. The repository also reports whether the call permission is
 * granted.
 */
package life.furrer.l9

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import org.json.JSONObject

object SpeedDialRepository {

    private const val PREFS_NAME = "l9"

    private const val KEY_SPEED_DIALS = "speed_dials"

    fun loadContacts(context: Context): Map<Int, SpeedDialContact> {
        // Nothing stored gives an empty map.
        val json = prefs(context).getString(KEY_SPEED_DIALS, null) ?: return emptyMap()
        val obj = JSONObject(json)
        val result = mutableMapOf<Int, SpeedDialContact>()
        for (key in obj.keys()) {
            // Keys that are not integers are skipped.
            val digit = key.toIntOrNull() ?: continue
            val entry = obj.getJSONObject(key)
            result[digit] = SpeedDialContact(
                name = entry.getString("name"),
                phoneNumber = entry.getString("phoneNumber")
            )
        }
        return result
    }

    fun setContact(context: Context, digit: Int, contact: SpeedDialContact?) {
        val contacts = loadContacts(context).toMutableMap()
        // A null contact removes the digit; removing a digit that has none leaves the map as it
        // was.
        if (contact == null) {
            contacts.remove(digit)
        } else {
            contacts[digit] = contact
        }
        val json = JSONObject()
        for ((d, c) in contacts) {
            json.put(d.toString(), JSONObject().apply {
                put("name", c.name)
                put("phoneNumber", c.phoneNumber)
            })
        }
        // apply writes in the background, but later reads in this process see the new value at
        // once.
        prefs(context).edit().putString(KEY_SPEED_DIALS, json.toString()).apply()
    }

    fun hasCallPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
