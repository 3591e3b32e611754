/*
 * Shows a dialog with one text field prefilled with the current filter. OK passes the trimmed text
 * to onResult, Clear passes an empty string, and Cancel closes without calling it.
 */
package com.example.wifiscanner

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText

object FilterDialog {

    fun show(context: Context, currentFilter: String, onResult: (String) -> Unit) {
        val input = EditText(context).apply {
            setText(currentFilter)
            hint = "MAC prefix e.g. AA:BB:CC"
        }
        AlertDialog.Builder(context)
            .setTitle("Filter by MAC prefix")
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                onResult(input.text.toString().trim())
            }
            .setNegativeButton("Cancel", null)
            .setNeutralButton("Clear") { _, _ ->
                onResult("")
            }
            .show()
    }
}
