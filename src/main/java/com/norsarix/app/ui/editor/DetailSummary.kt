/*
 * Renders one detail row as three text lines: the label with its status, the control label with
 * any quantity, and the displayed value.
 */
package com.norsarix.app.ui.editor

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun DetailSummary(row: DetailProjectionRow) {
    // recommended is checked before isExtra, so a row with both set shows Recommended.
    Text(row.label + when {
        row.recommended -> " · Recommended"
        row.isExtra -> " · Extra"
        else -> " · Optional"
    }, style = MaterialTheme.typography.titleSmall)
    // A null quantity adds nothing; quantity 3 gives "label · 3".
    Text(row.control.label + (row.quantity?.let { " · $it" } ?: ""), style = MaterialTheme.typography.labelSmall)
    Text(row.display.ifEmpty { "Empty Text" })
}
