/*
 * Shows a one-line text dialog prefilled with the current label and passes the trimmed text to
 * onSave when Save is pressed; Cancel calls nothing.
 */
package life.furrer.l9

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import life.furrer.nine.core.ui.dialogThemeResId

// Asks for a new label; a blank entry is passed on as null.
fun Activity.showRenameDialog(currentLabel: String, onSave: (String?) -> Unit) {
    val builder = AlertDialog.Builder(this, dialogThemeResId())
    // Built on the builder's themed context, so the field matches the dialog.
    val input = EditText(builder.context).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_FILTER or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        setSingleLine()
        setText(currentLabel)
        // Puts the cursor at the end of the label.
        setSelection(text.length)
    }
    builder
        .setTitle("Rename")
        .setView(input)
        .setPositiveButton("Save") { _, _ ->
            onSave(input.text.toString().trim().ifEmpty { null })
        }
        .setNegativeButton("Cancel", null)
        .show()
}
