/*
 * Checks the speed dial settings screen: its ten digit rows from 1 to 0, picking a phone contact
 * into a digit through the system picker, clearing a digit with a long press, and the call
 * permission request made on start. Contacts rows are provided through DeviceRows so that the
 * picked data URI resolves to a name and a number.
 */
package life.furrer.l9

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SpeedDialSettingsActivityTest {

    @Test
    fun okPicksAPhoneContactAndHoldingOkClearsTheDigit() {
        DeviceRows.install(ContactsContract.AUTHORITY)
        DeviceRows.add("data", Phone.NUMBER to "+41 79 555 01 02", ContactsContract.Contacts.DISPLAY_NAME to "Anna")
        val digits = Robolectric.buildActivity(SpeedDialSettingsActivity::class.java).setup().get()
        // Rows run 1 to 9 and then 0, each starting as not set.
        assertTrue(digits.screenText().startsWith("1: not set\n2: not set"))
        assertTrue(digits.screenText().endsWith("9: not set\n0: not set"))

        // Up from the first row wraps to the 0 row, and OK there opens the phone picker.
        digits.press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        val pick = shadowOf(digits).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(Phone.CONTENT_URI, pick.intent.data)
        shadowOf(digits).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://${ContactsContract.AUTHORITY}/data/5")))
        assertEquals("0: Anna", digits.selectedRow())
        // The picked name and number are stored under digit 0.
        assertEquals(SpeedDialContact("Anna", "+41 79 555 01 02"), SpeedDialRepository.loadContacts(app)[0])

        // Holding OK clears the digit only: no new pick request follows.
        digits.hold(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("0: not set", digits.selectedRow())
        assertEquals("Cleared", ShadowToast.getTextOfLatestToast())
        assertNotEquals(Intent.ACTION_PICK, shadowOf(digits).nextStartedActivityForResult?.intent?.action)
    }

    @Test
    fun asksForCallPermissionAndWarnsWhenDenied() {
        val digits = Robolectric.buildActivity(SpeedDialSettingsActivity::class.java).setup().get()
        val request = shadowOf(digits).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        // Setup requests CALL_PHONE alone, and a denial is answered with a warning toast.
        digits.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Call permission denied \u2014 speed dial calls won't work", ShadowToast.getTextOfLatestToast())
    }
}
