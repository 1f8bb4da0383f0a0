/*
 * Checks small shared rules of the core package in isolation: key mapping, the menu sheet, the
 * search field's handling of a key leaked at focus, tap versus hold timing, settings row
 * adjustment, phone number formatting and matching, date labels, palette colour math, and the
 * reloader's merging of requests. Each test builds its objects directly against the app context
 * and drives them with synthetic key events or plain calls.
 */
package life.furrer.nine.core

import android.view.KeyEvent
import java.time.LocalDate
import java.time.ZoneOffset
import life.furrer.l9.app
import life.furrer.l9.idle
import life.furrer.nine.core.prefs.NinePrefs
import life.furrer.nine.core.settings.SectionScopeImpl
import life.furrer.nine.core.ui.LongPressKey
import life.furrer.nine.core.ui.MenuItem
import life.furrer.nine.core.ui.MenuSheet
import life.furrer.nine.core.ui.Palette
import life.furrer.nine.core.ui.SearchField
import life.furrer.nine.core.util.DateFmt
import life.furrer.nine.core.util.KeyRouter
import life.furrer.nine.core.util.NineAction
import life.furrer.nine.core.util.NumberFormat
import life.furrer.nine.core.util.PhoneFormat
import life.furrer.nine.core.util.Reloader
import life.furrer.nine.core.util.StringMatch
import life.furrer.l9.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    /**
     * Builds a key-down event for the code, as a key press delivers it.
     */
    private fun key(code: Int) = KeyEvent(KeyEvent.ACTION_DOWN, code)

    @Test
    fun keyRouterMapsKeysAndDigitsByTheirNumber() {
        assertEquals(NineAction.Select, KeyRouter.map(KeyEvent.KEYCODE_ENTER, ' '))
        assertEquals(NineAction.Star, KeyRouter.map(KeyEvent.KEYCODE_STAR, '*'))
        assertEquals(NineAction.Digit(7), KeyRouter.map(KeyEvent.KEYCODE_7, '7'))
        // A digit key code maps to a digit only when its character is that digit, and a letter
        // maps to nothing.
        assertNull(KeyRouter.map(KeyEvent.KEYCODE_7, ' '))
        assertNull(KeyRouter.map(KeyEvent.KEYCODE_A, 'a'))
    }

    @Test
    fun menuSheetChoosesByDigitOrOkSkippingDisabledItems() {
        val chosen = mutableListOf<String>()
        val sheet = MenuSheet(app)
        val items = listOf("A", "B", "C").map { MenuItem(it, enabled = it != "B") { chosen += it } }
        sheet.show(items)
        // Digit 2 names B, which is disabled, so nothing is chosen and the sheet stays open.
        sheet.handleKeyDown(KeyEvent.KEYCODE_2, key(KeyEvent.KEYCODE_2))
        assertTrue(sheet.isShowing())
        // Down skips the disabled B, so OK chooses C and closes the sheet.
        sheet.handleKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, key(KeyEvent.KEYCODE_DPAD_DOWN))
        sheet.handleKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, key(KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(listOf("C"), chosen)
        assertFalse(sheet.isShowing())

        sheet.show(items)
        // A digit past the last item closes the sheet without choosing, and a closed sheet no
        // longer takes keys.
        sheet.handleKeyDown(KeyEvent.KEYCODE_9, key(KeyEvent.KEYCODE_9))
        assertFalse(sheet.isShowing())
        assertFalse(sheet.handleKeyDown(KeyEvent.KEYCODE_1, key(KeyEvent.KEYCODE_1)))
        assertEquals(listOf("C"), chosen)
    }

    @Test
    fun searchFieldDropsOnlyAFirstKeyLeakedRightAfterFocusAndLeavesNavKeys() {
        val queries = mutableListOf<String>()
        val leaky = SearchField(app).apply { onQueryChanged = { queries += it } }
        // Right after focus is gained, the first text change is dropped and never reported; later
        // changes pass.
        leaky.onWindowFocusGained()
        leaky.editText.setText("0")
        assertEquals("", leaky.query)
        leaky.editText.setText("ab")
        assertEquals("ab", queries.last())
        assertFalse(queries.contains("0"))

        // Without a focus gain, the first change is kept.
        val field = SearchField(app)
        field.editText.setText("x")
        assertEquals("x", field.query)
        val reserved = setOf(KeyEvent.KEYCODE_DPAD_UP)
        // The field returns true for a reserved key. An up event whose down it never let through
        // is also consumed, but once B's down has passed, its up passes too.
        assertTrue(field.handleKeyEvent(key(KeyEvent.KEYCODE_DPAD_UP), reserved))
        assertTrue(field.handleKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B), reserved))
        assertFalse(field.handleKeyEvent(key(KeyEvent.KEYCODE_B), reserved))
        assertFalse(field.handleKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B), reserved))
    }

    @Test
    fun longPressKeyTellsATapFromAHold() {
        val seen = mutableListOf<String>()
        val key = LongPressKey(onTap = { seen += "tap" }, onHold = { seen += "hold" })
        // A 100 ms press is a tap and a 1000 ms press is a hold; reset between down and up cancels
        // both, even when time passes afterwards.
        key.onDown(); idle(100); key.onUp()
        key.onDown(); idle(1000); key.onUp()
        key.onDown(); key.reset(); key.onUp(); idle(1000)
        assertEquals(listOf("tap", "hold"), seen)
    }

    @Test
    fun sectionRowsCycleClampAndFlip() {
        var choice: String? = "b"
        var number = 9
        var flag = false
        val scope = SectionScopeImpl().apply {
            // The choice starts at b and renders through the uppercase label; stepping past the
            // last option gives null, shown as none, and stepping back returns to b.
            choice("Pick", { listOf("a", "b") }, { choice }, { choice = it }, { it.uppercase() }, nullLabel = "none")
            intRange("Count", 0, 10, step = 3, get = { number }, set = { number = it })
            toggle("Flag", { flag }, { flag = it })
            action("Go", onSelect = {})
        }
        val (pick, count, toggle, go) = scope.rows
        assertEquals("Pick: B", pick.render())
        pick.adjust(1)
        assertEquals("Pick: none", pick.render())
        pick.adjust(-1)
        assertEquals("b", choice)
        // From 9 with step 3, one step up stops at the maximum of 10 instead of 12.
        count.adjust(1)
        assertEquals(10, number)
        // A toggle flips in either direction, so -1 turns false into true.
        toggle.adjust(-1)
        assertEquals("Flag: yes", toggle.render())
        assertEquals("Go", go.render())
    }

    @Test
    fun phoneNumbersFollowTheNumberFormatSetting() {
        // Surrounding spaces are trimmed and an international number is grouped; with region CH a
        // 00 prefix keeps its form, and a national number with no region is left as given.
        assertEquals("+41 44 668 18 00", PhoneFormat.format(" +41446681800 ", NumberFormat.BY_COUNTRY, null))
        assertEquals("0041 44 668 18 00", PhoneFormat.format("0041446681800", NumberFormat.BY_COUNTRY, "CH"))
        assertEquals("0446681800", PhoneFormat.format("0446681800", NumberFormat.BY_COUNTRY, null))
        // In AS_SAVED mode display only trims, leaving the digits ungrouped.
        NinePrefs.setNumberFormat(app, NumberFormat.AS_SAVED)
        assertEquals("+41446681800", PhoneFormat.display(app, " +41446681800"))
    }

    @Test
    fun namesMatchAtWordStartsIgnoringAccentsAndNumbersByDigits() {
        // Names match only at word starts, so a query inside a word fails; accents and case are
        // ignored, also in Cyrillic.
        assertTrue(StringMatch.matchesName("Mary Jones", "jo"))
        assertFalse(StringMatch.matchesName("Mary Jones", "ones"))
        assertTrue(StringMatch.matchesName("Café Olé", "ole"))
        assertTrue(StringMatch.matchesName("Анна Петрова", "пе"))
        // Phone matching compares digits only: the query's digits 04412 occur in 41044123, and a
        // query without digits does not match.
        assertTrue(StringMatch.matchesPhoneNumber("+41 044 123", "(044) 12"))
        assertFalse(StringMatch.matchesPhoneNumber("+41 044 123", "abc"))
        assertTrue(StringMatch.looksDialable("+41 (44) 1-2"))
    }

    @Test
    fun datesReadAsDayLabelsTimesAndDurations() {
        val today = LocalDate.of(2026, 12, 17)
        assertEquals("TODAY", DateFmt.dayLabel(today, today))
        assertEquals("YESTERDAY", DateFmt.dayLabel(today.minusDays(1), today))
        assertTrue(DateFmt.dayLabel(today.plusDays(1), today).endsWith(" 18 Dec"))
        // 5,400,500 ms is 90 minutes and half a second, shown as 1h 30m; 59,999 ms is under a
        // minute and shows 0 min.
        assertEquals("1h 30m", DateFmt.formatDuration(5_400_500))
        assertEquals("0 min", DateFmt.formatDuration(59_999))
        // 1,800,000 ms after the epoch is 00:30 in UTC, and 86,400,000 ms is one full day, giving
        // the day after the epoch.
        assertEquals("00:30", DateFmt.formatTime(1_800_000, ZoneOffset.UTC))
        assertEquals(LocalDate.of(1970, 1, 2), DateFmt.allDayToLocalDate(86_400_000))
    }

    @Test
    fun paletteKeepsHueAndAlphaAndSortsNeutralsLast() {
        // Pastelizing keeps alpha: the full and half alpha inputs give the same colour, differing
        // only in the alpha byte.
        assertEquals(0xFFD89797.toInt(), Palette.pastelize(0xFFFF0000.toInt()))
        assertEquals(0x80D89797.toInt(), Palette.pastelize(0x80FF0000.toInt()))
        // A saturated blue sorts before a near-black neutral, and HSL 240, 1, 0.5 converts to pure
        // blue.
        assertTrue(Palette.paletteSortKey(0xFF0000FF.toInt()) < Palette.paletteSortKey(0xFF101010.toInt()))
        assertEquals(Triple(0, 0, 255), Palette.hslToRgb(240.0, 1.0, 0.5))
    }

    @Test
    fun reloaderRunsOnceMoreForAnyRequestsMadeWhileRunning() {
        var runs = 0
        val results = mutableListOf<Int>()
        // Each run sleeps 50 ms and returns its run number, so the three requests arrive while the
        // first run is busy.
        val reloader = Reloader({ Thread.sleep(50); ++runs }, { results += it })
        reloader.request()
        reloader.request()
        reloader.request()
        waitUntil("two runs") { results.size == 2 }
        // The extra wait and idle show that the requests made during the first run led to one more
        // run, not two.
        Thread.sleep(100)
        idle()
        assertEquals(listOf(1, 2), results)
    }
}
