/*
 * Holds an app's package, activity and labels, and converts it to and from JSON using only the
 * package, activity and label.
 */
package life.furrer.l9

import org.json.JSONObject

data class AppEntry(
    val packageName: String,
    val activityName: String,
    val label: String,
    val customLabel: String? = null,
    val hidden: Boolean = false
) {
    val displayLabel: String get() = customLabel ?: label

    /**
     * Writes only the three identity fields, so customLabel and hidden come back from fromJson as
     * null and false.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("packageName", packageName)
        put("activityName", activityName)
        put("label", label)
    }

    companion object {
        fun fromJson(obj: JSONObject): AppEntry = AppEntry(
            packageName = obj.getString("packageName"),
            activityName = obj.getString("activityName"),
            label = obj.getString("label")
        )
    }
}
