/*
 * Lets the user assign a contact to each digit, 1 to 9 and then 0, in a list that Up and Down move
 * through with wrapping. OK opens the system phone picker, and onActivityResult saves the chosen
 * number for the selected digit; holding OK clears that digit instead. onKeyDown starts tracking,
 * onKeyLongPress marks the press as handled, and onKeyUp picks only when it was not handled. Each
 * change reloads the contacts from SpeedDialRepository and redraws every row.
 */
package life.furrer.l9

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.os.Bundle
import android.provider.ContactsContract
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import life.furrer.nine.core.ui.Palette
import life.furrer.nine.core.ui.applyConfiguredTheme
import life.furrer.nine.core.ui.hideStatusBar
import life.furrer.nine.core.util.KeyRouter
import life.furrer.nine.core.util.NineAction

/**
 * Asked for at creation; if it is denied, only a warning is shown.
 */
private const val REQUEST_CALL_PERMISSION = 200

private const val ROW_SIDE_PADDING = 28

private const val REQUEST_PICK_CONTACT = 201

class SpeedDialSettingsActivity : Activity() {

    /**
     * Row i edits digit digits[i], so 0 is the last row.
     */
    private val digits = listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 0)
    private var contacts = mapOf<Int, SpeedDialContact>()
    private var selectedIndex = 0
    private val rows = mutableListOf<TextView>()
    private lateinit var rowContainer: LinearLayout
    private lateinit var scrollView: ScrollView
    /**
     * The OK key that went down and awaits release; onKeyUp picks only for this same key code, so
     * a release with no tracked press does nothing.
     */
    private var pendingOkKeyCode: Int? = null
    /**
     * Set by a long press so the following release does not also open the picker.
     */
    private var okLongPressHandled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyConfiguredTheme()

        rowContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        scrollView = ScrollView(this).apply {
            addView(rowContainer)
            isFocusable = false
            isFocusableInTouchMode = false
            // Rows never take focus, so OK and the arrows reach onKeyDown.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        setContentView(scrollView)
        hideStatusBar()

        // One TextView per digit, created once; render only changes their text and style.
        for (digit in digits) {
            val row = TextView(this).apply {
                textSize = 26f
                setPadding(ROW_SIDE_PADDING, 26, ROW_SIDE_PADDING, 26)
            }
            rows.add(row)
            rowContainer.addView(row)
        }

        // Dialing from the home screen needs this permission, so it is requested here.
        if (!SpeedDialRepository.hasCallPermission(this)) {
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PERMISSION)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on each resume, so changes made elsewhere appear.
        contacts = SpeedDialRepository.loadContacts(this)
        render()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideStatusBar()
    }

    override fun onPause() {
        super.onPause()
        // A release arriving after the pause then finds no tracked press.
        pendingOkKeyCode = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CALL_PERMISSION) return
        // A denied entry shows the warning; an empty result shows nothing.
        if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            Toast.makeText(this, "Call permission denied \u2014 speed dial calls won't work", Toast.LENGTH_LONG).show()
        }
    }

    private fun render() {
        for (i in digits.indices) {
            val d = digits[i]
            val contact = contacts[d]
            // For example "3: not set" for a digit without a contact.
            rows[i].text = "$d: ${contact?.name ?: "not set"}"
            val isSelected = i == selectedIndex
            rows[i].setTextColor(if (isSelected) Palette.WHITE else Palette.GRAY_DIM)
            // The underline flag is also removed from the other rows, so only the selected row is
            // underlined.
            if (isSelected) {
                rows[i].paintFlags = rows[i].paintFlags or Paint.UNDERLINE_TEXT_FLAG
            } else {
                rows[i].paintFlags = rows[i].paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
            }
        }
        // Scrolls after layout, once the selected row's top position is known.
        rows.getOrNull(selectedIndex)?.let { target ->
            scrollView.post { scrollView.smoothScrollTo(0, target.top) }
        }
    }

    // OK picks a contact on release; a long press clears the slot instead.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Tracking lets the system call onKeyLongPress when OK is held.
            event.startTracking()
            pendingOkKeyCode = keyCode
            return true
        }
        when (KeyRouter.map(keyCode, event.number)) {
            NineAction.Up -> {
                // Up from the first row wraps to the last: (0 - 1 + 10) % 10 = 9.
                selectedIndex = (selectedIndex - 1 + rows.size) % rows.size
                render()
                return true
            }
            NineAction.Down -> {
                selectedIndex = (selectedIndex + 1) % rows.size
                render()
                return true
            }
            else -> {}
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (pendingOkKeyCode == keyCode && !okLongPressHandled) {
                pickContact()
            }
            // Reset on every release, so the next press starts fresh.
            okLongPressHandled = false
            pendingOkKeyCode = null
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            okLongPressHandled = true
            clearContact()
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    private fun clearContact() {
        // Clears the selected digit and reloads, so its row shows not set.
        val digit = digits[selectedIndex]
        SpeedDialRepository.setContact(this, digit, null)
        contacts = SpeedDialRepository.loadContacts(this)
        render()
        Toast.makeText(this, "Cleared", Toast.LENGTH_SHORT).show()
    }

    private fun pickContact() {
        // Picks from phone entries, so the returned URI points at a row with a NUMBER column.
        val intent = Intent(
            Intent.ACTION_PICK,
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        )
        startActivityForResult(intent, REQUEST_PICK_CONTACT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PICK_CONTACT && resultCode == RESULT_OK) {
            val uri = data?.data ?: return
            val cursor = contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    // getColumnIndex gives -1 for a missing column. A missing number leaves the
                    // digit unchanged, and a missing name falls back to the number.
                    val numberCol = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val nameCol = it.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                    val number = if (numberCol < 0) null else it.getString(numberCol)

                    if (number != null) {
                        val name = (if (nameCol < 0) null else it.getString(nameCol)) ?: number
                        // The digit comes from the selection at the time the result arrives.
                        val digit = digits[selectedIndex]
                        SpeedDialRepository.setContact(
                            this, digit,
                            SpeedDialContact(name = name, phoneNumber = number)
                        )
                        contacts = SpeedDialRepository.loadContacts(this)
                        render()
                    }
                }
            }
        }
    }
}
