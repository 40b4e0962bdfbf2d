/*
 * Builds the relationship part of an item's review screen: an optional card for the assembly the
 * item belongs to, a Parts section and a Goes with section. relationshipSections adds keyed rows
 * to a lazy list, and each row is drawn by RelationshipItemCard. Every user action goes out
 * through a callback that carries an item or association ID, and the list never changes the data
 * itself. Cards whose visible text would match another card in the same section also show an ID.
 */
package com.norsarix.app.ui.relationships

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.app.ui.components.reviewPath
import com.norsarix.reconciliation.ItemReviewSummary
import com.norsarix.reconciliation.RelationshipLink
import com.norsarix.reconciliation.RelationshipProjection

/**
 * Shows the name after the prefix, then the kind and the formatted path, with an ID line only on
 * request; when enabled is false the card ignores clicks.
 */
@Composable
fun RelationshipItemCard(
    item: ItemReviewSummary,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    prefix: String = "",
    showIdentity: Boolean = false,
) {
    OutlinedCard(onClick = onClick, modifier = modifier.fillMaxWidth(), enabled = enabled) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("$prefix${item.name}", style = MaterialTheme.typography.titleMedium)
            Text("${item.kind} · ${item.path.reviewPath()}", style = MaterialTheme.typography.bodySmall)
            if (showIdentity) Text("Item ID: ${item.id}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Emits nothing when projection is null; otherwise both section headings always appear, even with
 * no parts or associations. Lazy list keys must be unique, so part IDs and association IDs must
 * not repeat within their lists.
 */
fun LazyListScope.relationshipSections(
    projection: RelationshipProjection?,
    onNavigate: (String) -> Unit,
    onAddPart: () -> Unit,
    onUnlinkPart: (String) -> Unit,
    onAddAssociation: () -> Unit,
    onEditRole: (String) -> Unit,
    onUnlinkAssociation: (String) -> Unit,
) {
    if (projection == null) return
    projection.assembly?.let { assembly ->
        item(key = "relations.partOf") {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
                RelationshipItemCard(assembly, { onNavigate(assembly.id) }, Modifier.testTag("relations.assembly"), prefix = "Part of: ")
                // Passes the current item's ID, not the assembly's: onUnlinkPart always receives
                // the ID of the child whose link to its assembly is removed, as in the part rows
                // below.
                TextButton({ onUnlinkPart(projection.item.id) }, Modifier.testTag("relations.unlinkAssembly")) { Text("Unlink assembly") }
            }
        }
    }
    item(key = "relations.partsHeading") {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Parts", style = MaterialTheme.typography.titleLarge); TextButton(onAddPart, Modifier.testTag("relations.addPart")) { Text("Add part") }
        }
    }
    // Parts sharing name, kind and path look identical, so their IDs are shown.
    val duplicatePartIds = projection.parts.groupBy { Triple(it.name, it.kind, it.path) }.values.filter { it.size > 1 }.flatten().map { it.id }.toSet()
    // If parts 1 and 2 are both "Bolt" with the same kind and path and part 3 differs, the set is
    // {1, 2}, so only cards 1 and 2 print their IDs.
    for (part in projection.parts) {
        item(key = "relations.part:${part.id}") {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalArrangement = Arrangement.Top) {
                RelationshipItemCard(part, { onNavigate(part.id) }, showIdentity = part.id in duplicatePartIds)
                TextButton({ onUnlinkPart(part.id) }, Modifier.testTag("relations.unlinkPart:${part.id}")) { Text("Unlink part") }
            }
        }
    }
    item(key = "relations.goesHeading") {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Goes with", style = MaterialTheme.typography.titleLarge); TextButton(onAddAssociation, Modifier.testTag("relations.addGoesWith")) { Text("Add association") }
        }
    }
    // Associations whose other items look identical show the item IDs.
    val ambiguousAssociations = projection.goesWith.groupBy { Triple(it.other.name, it.other.kind, it.other.path) }.values.filter { it.size > 1 }.flatten().map { it.associationId }.toSet()
    // The grouping looks only at the other item, not at the label, so two links to look-alike
    // items still show IDs even when their roles differ.
    for (link in projection.goesWith) {
        item(key = "relations.goes:${link.associationId}") {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalArrangement = Arrangement.Top) {
                // The prefix is the association's label, for example "Spare: Bolt"; tapping opens
                // the other item by its own ID.
                RelationshipItemCard(link.other, { onNavigate(link.other.id) }, prefix = "${link.label}: ", showIdentity = link.associationId in ambiguousAssociations)
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Both actions identify the link by association ID, so editing or unlinking
                    // affects only this association and not the other item.
                    TextButton({ onEditRole(link.associationId) }, Modifier.testTag("relations.editRole:${link.associationId}")) { Text("Edit role") }
                    TextButton({ onUnlinkAssociation(link.associationId) }, Modifier.testTag("relations.unlinkAssociation:${link.associationId}")) { Text("Unlink association") }
                }
            }
        }
    }
}
