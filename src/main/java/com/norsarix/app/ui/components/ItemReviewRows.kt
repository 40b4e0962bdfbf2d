package com.norsarix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.app.data.model.Item
import com.norsarix.app.data.model.NodeType
import com.norsarix.reconciliation.ItemReviewSummary

/** A location path as one line; the empty path is the Inventory root. */
fun reviewPath(path: List<String>): String = path.joinToString(" / ").ifEmpty { "Inventory root" }

@JvmName("reviewPathOf")
fun List<String>.reviewPath(): String = reviewPath(this)

/** The Items a review acts on, each with its kind, where it is filed and its id. */
@Composable
fun ItemReviewRows(items: List<ItemReviewSummary>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { item ->
            Column(Modifier.testTag("review.item.${item.id}")) {
                Text(item.name, style = MaterialTheme.typography.titleMedium)
                Text("${item.kind} · ${reviewPath(item.path)}", style = MaterialTheme.typography.bodySmall)
                Text("Item ID: ${item.id}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Ids of Items that a person could not tell apart: same parent, same name and same kind as shown
 * (an unknown type id stands for itself).
 */
fun ambiguousSiblingIds(items: List<Item>, types: List<NodeType>): Set<String> {
    val labels = types.associate { it.id to it.label }
    return items.groupBy { Triple(it.parentId, it.name, labels[it.typeId] ?: it.typeId) }
        .values.filter { it.size > 1 }.flatten().map { it.id }.toSet()
}
