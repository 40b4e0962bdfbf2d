/*
 * Draws the body of one inventory card in a column: a title row, optional detail lines, a status
 * row with Rename, and Clone or Connect buttons that depend on the storage type. Each button's
 * click handler is an action object built from the view model or the connect callback. Each
 * handler is remembered against its inputs, so recomposition reuses it until the view model,
 * callback or inventory changes. The single enabled flag turns all three buttons on or off
 * together.
 */
package com.norsarix.app.ui.inventories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norsarix.app.data.model.Inventory
import com.norsarix.app.data.model.InventoryStorage
import com.norsarix.app.ui.theme.primary

/**
 * A null storage hides the storage-and-count line and both storage-specific buttons, but the
 * title, status row and Rename still show.
 */
class InventoryPickerCardContent(
    private val storage: InventoryStorage?,
    private val inventory: Inventory,
    private val viewModel: InventoryPickerViewModel,
    private val enabled: Boolean,
    private val onConnect: ((String) -> Unit)?,
    private val current: Boolean,
) {
    @Composable
    operator fun invoke(outlinedCardScope: ColumnScope) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp, 16.dp, 16.dp, 0.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Text(
                text = inventory.name,
                modifier = Modifier.weight(1f, true),
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleLarge,
            )
            // The check icon appears only for the current inventory and sits after the weighted
            // title, which keeps it at the row's end.
            if (current) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = "Current Inventory",
                    modifier = Modifier.padding(12.dp, 0.dp, 0.dp, 0.dp),
                    tint = primary,
                )
            }
        }
        // Both values must be non-null; for example, itemCount 1 gives "<label> · 1 Item", while 0
        // or 3 give the plural "Items".
        if (storage != null && inventory.itemCount != null) {
            val itemCount = inventory.itemCount
            Text(
                text = storage.label + " · " + itemCount + " " + (if (itemCount == 1) "Item" else "Items"),
                modifier = Modifier.padding(16.dp, 8.dp).testTag("inventories.context.${inventory.id}"),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The sync note is independent of storage, so it can appear under or instead of the count
        // line.
        if (inventory.pendingCloudCreation) {
            Text(
                text = "Waiting for first sync",
                modifier = Modifier.padding(16.dp, 0.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp, 0.dp, 8.dp, 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                text = if (current) "Current Inventory" else "Open Inventory",
                modifier = Modifier.weight(1f, true),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The rename action is created once per viewModel and inventory pair instead of on
            // every recomposition.
            TextButton(
                onClick = remember(viewModel, inventory) { InventoryRenameAction(viewModel, inventory) },
                modifier = Modifier.testTag("inventories.rename.${inventory.id}"),
                enabled = enabled,
            ) {
                Text("Rename")
            }
        }
        // Clone is offered only for the Cloud storage value.
        if (storage == InventoryStorage.Cloud) {
            TextButton(
                onClick = remember(viewModel, inventory) { InventoryCloneAction(viewModel, inventory) },
                modifier = Modifier.padding(8.dp, 0.dp).testTag("inventories.clone.${inventory.id}"),
                enabled = enabled,
            ) {
                Text("Clone")
            }
        }
        // Connect needs Local storage and a non-null callback; the callback is a remember key, so
        // passing a new lambda rebuilds the action.
        if (storage == InventoryStorage.Local && onConnect != null) {
            TextButton(
                onClick = remember(onConnect, inventory) { InventoryConnectAction(onConnect, inventory) },
                modifier = Modifier.padding(8.dp, 0.dp).testTag("inventories.connect.${inventory.id}"),
                enabled = enabled,
            ) {
                Text("Connect")
            }
        }
    }
}
