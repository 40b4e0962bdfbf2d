package com.norsarix.app.ui.sync

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.norsarix.app.session.getSession

/**
 * Omitted and a present null both come out as null here.
 */
private fun <T> SyncPatch<T>.valueOrNull(): T? = when (this) {
    SyncPatch.Omitted -> null
    is SyncPatch.Present -> value
}

/**
 * Unlike valueOrNull, this keeps a present null apart from an omitted field: omitted gives null,
 * and present gives a SyncOptional wrapping the value, even a null one.
 */
private fun <T> SyncPatch<T>.valueOrAbsent(): SyncOptional<T>? = when (this) {
    SyncPatch.Omitted -> null
    is SyncPatch.Present -> SyncOptional(value)
}

@Composable
fun Choice(
    label: String,
    selected: String?,
    choices: List<Pair<String?, String>>,
    onSelect: (String?) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Column { Text(label, style = MaterialTheme.typography.labelLarge)
    Box {
        OutlinedButton(
            onClick = {
                getSession().action("sync.replacement.openChoice")
                expanded = true
            },
            modifier = Modifier.testTag("sync.choice:$label"),
        ) {
            // A null selection matches a choice whose id is null. A selection matching no choice
            // shows the fallback text.
            Text(
                choices
                    .firstOrNull { (id, _) -> id == selected }
                    ?.second
                    ?: "No longer available"
            )
        }
        // Dismissing only closes the menu and never calls onSelect.
        DropdownMenu(
            expanded,
            { expanded = false }
        ) {
            choices.forEach { (id, title) ->
                DropdownMenuItem(
                    text = { Text(title) },
                    onClick = {
                        getSession().action("sync.replacement.selectChoice")
                        onSelect(id)
                        expanded = false
                    },
                    // A missing id is tagged as "none".
                    modifier = Modifier.testTag("sync.choice:$label:${id ?: "none"}"),
                )
            }
        }
    } }
}
