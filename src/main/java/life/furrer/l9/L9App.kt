/*
 * Describes the launcher to the shared Nine framework: its id, name and tagline, one help surface
 * with intro text and a key legend, no hint bar, and SettingsActivity as the settings screen.
 * L9Application passes this object to Nine.init at startup.
 */
package life.furrer.l9

import life.furrer.nine.core.KeyHelp
import life.furrer.nine.core.NineApp
import life.furrer.nine.core.NineSurface

/**
 * The intro text and keyMap are plain strings shown as help, and nothing here ties them to the
 * real key handling, so they must be edited by hand whenever bindings change. Inside the raw
 * string, ${'"'} inserts literal double quotes, and trimIndent strips the shared leading
 * indentation so the paragraphs render flush left.
 */
internal val l9App = NineApp(
    id = "l9",
    name = "L9",
    tagline = "Launcher on 9 keys",
    surfaces = listOf(
        NineSurface(
            "",
            "L9",
            introText = """
                L9 (${'"'}Launcher on 9 keys${'"'}) is a minimal home launcher built for keypad phones — a D-pad
                and a numeric keypad, no touchscreen assumed.

                The home screen shows a fixed list of app slots, however many you configure in Settings.
                Move the selection with Up/Down, press OK to launch. Each number key 1-9 jumps straight
                to that slot and launches it immediately. Press 0 to browse every installed app instead
                of just the configured slots.

                Left and Right are a second pair of one-tap shortcuts to apps of your choice, independent
                of the numbered slots. You can also assign a contact to any digit for speed dial: hold
                the key down and press Call, while still holding or right after letting go. Letting
                go alone never places the call.

                The "*" key opens a menu for the less common actions — linking an app to the selected
                slot, renaming it, reordering slots, and jumping into Settings. See "Key mapping" for the
                full list of what every key does.
            """.trimIndent(),
            keyMap = listOf(
                KeyHelp("Up / Down", "Move the selection."),
                KeyHelp("OK", "Launch the selected slot's app."),
                KeyHelp("1-9", "Jump to and launch that slot directly."),
                KeyHelp("0", "Browse every installed app."),
                KeyHelp("Left / Right", "Launch the configured shortcut app."),
                KeyHelp("Hold Left / Right", "Reassign that shortcut's app."),
                KeyHelp("Hold a digit\nwith speed dial set", "Then press Call (while holding or right after letting go) to call the assigned contact."),
                KeyHelp("*", "Open the menu for the selected slot: Link app, Rename, Reorder, Settings. Press the item's number or move to it and press OK."),
                KeyHelp("Reorder mode", "Up/Down swaps the selected slot with its neighbor; * or Back drops it in place."),
                KeyHelp("Hold *", "Open Settings."),
                KeyHelp("Back", "Cancel the current screen, or exit reorder mode."),
            ),
        ),
    ),
    hasHintBar = false,
    settingsActivity = SettingsActivity::class.java,
)
