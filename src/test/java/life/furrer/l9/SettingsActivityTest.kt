package life.furrer.l9

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import java.io.File
import life.furrer.nine.core.Nine
import life.furrer.nine.core.manual.ManualActivity
import life.furrer.nine.core.prefs.NinePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private val backup = File.createTempFile("l9-settings", ".json").apply { deleteOnExit() }

    @Test
    fun rightOnHomeScreenItemsSavesFive() {
        settings.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(5, AppRepository.getSlotCount(settings))
        assertTrue(settings.screenText().contains("Home screen items: 5"))
    }

    @Test
    fun aboutPagesShowTheirText() {
        val surface = Nine.surface("")
        for ((row, expected) in listOf(
            "Intro" to surface.introText,
            "Key mapping" to surface.keyMap.last().description,
            "About" to Nine.app.trackerUrl,
        )) {
            settings.selectRow(row)
            settings.press(KeyEvent.KEYCODE_DPAD_CENTER)
            val intent = shadowOf(settings).nextStartedActivity
            assertEquals(ManualActivity::class.java.name, intent.component?.className)
            val page = Robolectric.buildActivity(ManualActivity::class.java, intent).setup().get()
            assertTrue(page.screenText(), page.screenText().contains(expected))
            page.press(KeyEvent.KEYCODE_BACK)
            assertTrue(page.isFinishing)
        }
    }

    @Test
    fun exportThenImportRestoresChangedSettings() {
        AppRepository.setSlotCount(settings, 6)
        NinePrefs.setUseMonospaceFont(settings, true)
        pickFile("Export settings")
        AppRepository.setSlotCount(settings, 2)
        NinePrefs.setUseMonospaceFont(settings, false)
        AppRepository.setAlignment(settings, ListAlignment.RIGHT)

        importFile()

        assertEquals("Settings imported", ShadowToast.getTextOfLatestToast())
        assertEquals(6, AppRepository.getSlotCount(settings))
        assertTrue(NinePrefs.useMonospaceFont(settings))
        assertEquals(ListAlignment.LEFT, AppRepository.getAlignment(settings))
    }

    @Test
    fun importOfBrokenFileLeavesSettingsAndSaysSo() {
        backup.writeText("{\"slot_count\": 3")
        AppRepository.setSlotCount(settings, 7)
        importFile()
        assertEquals("Not a settings backup", ShadowToast.getTextOfLatestToast())
        assertEquals(7, AppRepository.getSlotCount(settings))
    }

    private fun importFile() {
        settings.selectRow("Import settings")
        settings.press(KeyEvent.KEYCODE_DPAD_CENTER)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        pickFile(null)
    }

    /** Selects [row] when given, then answers the file request it makes with the backup file. */
    private fun pickFile(row: String?) {
        if (row != null) {
            settings.selectRow(row)
            settings.press(KeyEvent.KEYCODE_DPAD_CENTER)
        }
        val request = shadowOf(settings).nextStartedActivityForResult
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(backup)))
    }
}
