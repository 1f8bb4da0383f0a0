package life.furrer.l9

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context

/** Whether there are notifications to show a dot for, as NotificationListener last reported. */
object NotificationRepository {

    @Volatile
    private var hasNotifications = false

    fun setHasNotifications(value: Boolean) {
        hasNotifications = value
    }

    fun hasNotifications(): Boolean = hasNotifications

    /** Whether the user granted this app's listener notification access. */
    fun isListenerEnabled(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java)
            ?.isNotificationListenerAccessGranted(ComponentName(context, NotificationListener::class.java)) == true
}
