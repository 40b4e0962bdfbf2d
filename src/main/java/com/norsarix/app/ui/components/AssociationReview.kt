/*
 * Shows a saved association between Items for review. If the Items' ids, in order, differ from the
 * association's ends, or no role is set, it lists the Items plainly. Otherwise the designated Item
 * appears under the role label and the other Item under a caption chosen from the role.
 */
package com.norsarix.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.norsarix.reconciliation.ItemReviewSummary
import com.norsarix.reconciliation.RelationshipAssociation
import com.norsarix.reconciliation.RelationshipRole

@Composable
fun AssociationReview(association: RelationshipAssociation, items: List<ItemReviewSummary>) {
    // List equality checks order, so the same Items given in another order also take this path.
    if (items.map { it.id } != association.ends) {
        Text("This saved association cannot be reviewed because its Items disagree.")
        ItemReviewRows(items)
        return
    }
    val role = association.designation.role
    if (role == null) {
        Text("Goes with, with no label.")
        ItemReviewRows(items)
        return
    }
    // single throws unless exactly one Item has the designated id.
    val described = items.single { it.id == association.designation.itemId }
    val other = items.single { it.id != association.designation.itemId }
    Column(Modifier.testTag("relations.describedEndpoint")) {
        Text(role.label, style = MaterialTheme.typography.titleLarge)
        ItemReviewRows(listOf(described))
    }
    Column(Modifier.testTag("relations.otherEndpoint")) {
        Text(
            if (role == RelationshipRole.Accessory) "Accessory of" else "Spare for",
            style = MaterialTheme.typography.titleLarge,
        )
        ItemReviewRows(listOf(other))
    }
}
