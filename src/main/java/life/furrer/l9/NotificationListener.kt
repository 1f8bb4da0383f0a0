package life.furrer.l9

import android.app.Notification
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/** Sent within this package whenever the notification flag may have changed. */
internal const val ACTION_NOTIFICATIONS_CHANGED = "life.furrer.l9.NOTIFICATIONS_CHANGED"

// Tracks only whether notifications exist — never their content.
class NotificationListener : NotificationListenerService() {

    override fun onListenerConnected() {
        super.onListenerConnected()
        updateState()
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        // Without a connection the state can't be known, so it is reported as no notifications.
        publish(false)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) = updateState()

    override fun onNotificationRemoved(sbn: StatusBarNotification) = updateState()

    // Ongoing notifications don't count as visible ones.
    private fun updateState() {
        // A null list counts as no visible notification.
        val hasVisible = activeNotifications?.any {
            (it.notification.flags and Notification.FLAG_ONGOING_EVENT) == 0
        } == true
        publish(hasVisible)
    }

    // Stores the flag and broadcasts the change within this package.
    private fun publish(hasVisibleNotification: Boolean) {
        NotificationRepository.setHasNotifications(hasVisibleNotification)
        // setPackage limits delivery to receivers inside this package.
        sendBroadcast(Intent(ACTION_NOTIFICATIONS_CHANGED).setPackage(packageName))
    }
}
