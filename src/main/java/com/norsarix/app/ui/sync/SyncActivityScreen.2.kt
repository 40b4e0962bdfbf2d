package com.norsarix.app.ui.sync

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.norsarix.app.ai.RetainedAddItem
import com.norsarix.app.ai.RetainedDetailValue
import com.norsarix.app.ai.RetainedItemDetail
import com.norsarix.app.ai.RetainedPhoto
import com.norsarix.app.ui.correction.CorrectionInventory
import com.norsarix.reconciliation.ChoiceId
import com.norsarix.reconciliation.ChoiceOption
import com.norsarix.reconciliation.DefinitionControl
import com.norsarix.reconciliation.KindId

@Composable
private fun ItemValues(
    operation: SyncOperation,
    item: RetainedAddItem,
    inventory: CorrectionInventory
) {
    Text("Name: ${item.name}")
    Text("Description: ${item.description}")
    Text("File in: ${itemName(inventory, item.fileIn)}")
    Text(
        "Part of: ${
            item.fields.partOf?.let { itemName(inventory, it) } ?: "None"
        }"
    )
    Text("Kind: ${kindName(inventory, item.kindId)}")
    Text("Owner: ${ownerName(inventory, item.ownerId)}")
    DetailValues(item.fields.details, item.kindId, inventory)
    PhotoValues(operation, item.photos)
}

@Composable
private fun ChangeValues(
    operation: SyncOperation,
    itemId: String,
    changes: SyncItemChanges,
    inventory: CorrectionInventory
) {
    // Only changed fields are listed; unchanged ones print nothing.
    changes.name.valueOrNull()?.let { Text("Name: $it") }
    changes.description.valueOrNull()?.let { Text("Description: $it") }
    changes.kindId.valueOrNull()?.let { Text("Kind: ${kindName(inventory, it)}") }
    changes.ownerId.valueOrNull()?.let { Text("Owner: ${ownerName(inventory, it)}") }
    // valueOrAbsent keeps a change that sets a field apart from one that leaves it alone, so a
    // change that clears Part of still prints "None".
    changes.fileIn.valueOrAbsent()?.let { Text("File in: ${itemName(inventory, it.value)}") }
    changes.partOf.valueOrAbsent()?.let {
        Text("Part of: ${it.value?.let { id -> itemName(inventory, id) } ?: "None"}")
    }
    changes.details.valueOrNull()?.let { details ->
        val item = inventory.items[itemId]
        // The change carries no kind, so the item's current kind from the inventory is used. A
        // missing item gives null, which makes the lookup search every kind.
        DetailValues(details, item?.kindId, inventory)
    }
    changes.photos.valueOrNull()?.let { PhotoValues(operation, it) }
}

@Composable
private fun DetailValues(
    details: List<RetainedItemDetail>,
    kindId: String?,
    inventory: CorrectionInventory
) {
    // The search through every kind also runs when the own kind has no match or has the id twice.
    details.forEach { detail ->
        // Look in the item's own kind first, then in every kind of the setup.
        val definition = detail.definitionId?.let { id ->
            kindId?.let { currentKindId ->
                inventory.setup.kinds[KindId(currentKindId)]
                    ?.details
                    ?.singleOrNull { it.id == id }
            } ?: inventory.setup.kinds.values.asSequence().flatMap {
                it.details.asSequence()
            }.firstOrNull { it.id == id }
        }
        val label = detail.label ?: definition?.label ?: "Saved detail"
        // Number renders decimal and unit, trimmed, so decimal 2.5 with no unit shows "2.5".
        val value = when (val value = detail.value) {
            is RetainedDetailValue.Text -> value.text
            is RetainedDetailValue.Number ->
                "${value.decimal} ${value.unit.orEmpty()}".trim()
            is RetainedDetailValue.Date -> value.date
            is RetainedDetailValue.BooleanValue -> if (value.value) "Yes" else "No"
            is RetainedDetailValue.Choice -> {
                // Options come from the definition's Choice control first, else from the choices
                // saved with the detail. Zero or duplicate matches show "Saved choice".
                val options = (definition?.control as? DefinitionControl.Choice)?.options
                    ?: detail.choices.orEmpty().map {
                        ChoiceOption(ChoiceId(it.id), it.label, it.retired)
                    }
                options.singleOrNull { it.id == value.choiceId }?.label ?: "Saved choice"
            }
        }
        Text("$label: $value")
    }
}

@Composable
private fun PhotoValues(operation: SyncOperation, photos: List<RetainedPhoto>) {
    photos.forEach { photo ->
        AsyncImage(
            model = "content://com.norsarix.app.dev.inventory-photos/" +
                "${operation.inventoryId}/${operation.id}/${photo.id}",
            contentDescription = "Original Photo",
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
        )
    }
}
