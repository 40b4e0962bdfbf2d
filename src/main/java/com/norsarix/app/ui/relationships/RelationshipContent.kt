/*
 * Renders the open relationship draft as one lazy list: a header item with the title, Close,
 * progress and error, then the items for the draft's current page. Data and flags come from
 * RelationshipState, and every button calls a RelationshipWorkflow method. The shared enabled flag
 * is false while busy or after a save was attempted, which locks the choosing pages. The Review
 * page's Save checks only busy and whether a review exists, so it stays usable for retries.
 * RelationshipReviewItems sums up a review as a headline plus read-only item cards.
 */
package com.norsarix.app.ui.relationships

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.reconciliation.ItemReviewSummary
import com.norsarix.reconciliation.RelationshipKind
import com.norsarix.reconciliation.RelationshipRole

/** The open relationship draft, one page at a time; returns at once when no draft is open. */
@Composable
fun RelationshipContent(state: RelationshipState, workflow: RelationshipWorkflow) {
    val draft = state.draft ?: return
    // Back closes the draft like the Close button; because of the early return it is installed
    // only while a draft is open.
    BackHandler(onBack = workflow::close)
    // It is false while busy or once a save was attempted, so after an attempt only Close and the
    // Review page's save stay usable.
    val enabled = !state.busy && !draft.attempted
    LazyColumn(
        Modifier.fillMaxSize().testTag("relations.draft"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header is a single item under a fixed key, so it keeps its identity as the page
        // items change below it.
        item(key = "relations.title") {
            // Only RelationshipKind.Part reads "Part of"; every other kind reads "Goes with".
            Text(if (draft.relation == RelationshipKind.Part) "Part of" else "Goes with", style = MaterialTheme.typography.titleLarge)
            // Close checks only busy, so it still works after a save attempt.
            TextButton(onClick = workflow::close, enabled = !state.busy, modifier = Modifier.testTag("relations.close")) { Text("Close") }
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        when (draft.page) {
            // "Try again" appears only when nothing is loading; while busy the page shows just the
            // header's progress bar.
            RelationshipPage.Loading -> if (!state.busy) item { Button(onClick = workflow::reload) { Text("Try again") } }
            RelationshipPage.Method -> item(key = "relations.method") {
                Button(onClick = workflow::existing, enabled = enabled, modifier = Modifier.fillMaxWidth().testTag("relations.existing")) { Text("Choose an existing Item") }
                OutlinedButton(onClick = workflow::createNew, enabled = enabled, modifier = Modifier.fillMaxWidth().testTag("relations.createNew")) { Text("Add a new Item") }
            }
            // There are three cases: with no options and not busy a reload button shows, with
            // empty options a message shows, and otherwise each candidate gets its own item; with
            // no options while busy nothing shows.
            RelationshipPage.Existing -> {
                val options = state.options
                if (options == null && !state.busy) item { Button(onClick = workflow::reload) { Text("Reload Items") } }
                if (options != null && options.candidates.isEmpty()) item { Text("No Item can be linked here.") }
                options?.candidates?.forEach { candidate ->
                    item(key = "relations.candidate:${candidate.item.id}") {
                        RelationshipItemCard(
                            candidate.item,
                            { workflow.chooseExisting(candidate.item.id) },
                            Modifier.testTag("relations.candidate:${candidate.item.id}"),
                            enabled = enabled,
                        )
                    }
                }
            }
            // The new-item page adds its items straight into this list, and only once
            // draft.newItem exists.
            RelationshipPage.NewItem -> if (draft.newItem != null) newRelatedItemItems(state, workflow)
            RelationshipPage.Location -> relatedLocationItems(state, workflow)
            // "No role" is selected when role is null; each RelationshipRole entry gets one chip,
            // tagged by its wireName.
            RelationshipPage.Role -> item(key = "relations.role") {
                Text("Role", style = MaterialTheme.typography.titleMedium)
                FilterChip(selected = draft.role == null, onClick = { workflow.setRole(null) }, label = { Text("No role") }, enabled = enabled)
                RelationshipRole.entries.forEach { role ->
                    FilterChip(
                        selected = draft.role == role,
                        onClick = { workflow.setRole(role) },
                        label = { Text(role.label) },
                        enabled = enabled,
                        modifier = Modifier.testTag("relations.role:${role.wireName}"),
                    )
                }
                // Role items appear only after a role is chosen and roleItems has loaded; the
                // chosen item gets a check prefix.
                if (draft.role != null) state.roleItems?.forEach { item ->
                    RelationshipItemCard(item, { workflow.setRoleItem(item.id) }, enabled = enabled, prefix = if (draft.roleItemId == item.id) "✓ " else "")
                }
                Button(onClick = workflow::reviewRole, enabled = enabled, modifier = Modifier.fillMaxWidth().testTag("relations.reviewRole")) { Text("Review") }
            }
            RelationshipPage.Review -> item(key = "relations.review") {
                draft.review?.let { review -> RelationshipReviewItems(review) }
                // After an attempt the label becomes "Retry save"; it is enabled whenever a review
                // exists and nothing is busy.
                Button(
                    onClick = workflow::save,
                    enabled = !state.busy && draft.review != null,
                    modifier = Modifier.fillMaxWidth().testTag("relations.save"),
                ) { Text(if (draft.attempted) "Retry save" else "Save") }
            }
        }
    }
}

@Composable
private fun RelationshipReviewItems(review: RelationshipReview) {
    // For Part, the old assembly is listed only when unlinking, and listOfNotNull drops the
    // missing entries. Moving an item into assembly B gives [item, B]; unlinking it from A gives
    // [item, A].
    val items: List<ItemReviewSummary> = when (review) {
        is RelationshipReview.Part -> listOfNotNull(review.item, review.beforeAssembly?.takeIf { review.afterAssembly == null }, review.afterAssembly)
        is RelationshipReview.Association -> review.items
        is RelationshipReview.RelatedItem -> review.items
    }
    // For Part and Association, a null "after" side means the review is an unlink.
    Text(
        when (review) {
            is RelationshipReview.Part -> if (review.afterAssembly == null) "Unlink from its assembly" else "Becomes Part of ${review.afterAssembly.name}"
            is RelationshipReview.Association -> if (review.after == null) "Unlink this association" else "Link these Items"
            is RelationshipReview.RelatedItem -> "Add ${review.item.name} (${review.ownerLabel})"
        },
        style = MaterialTheme.typography.titleMedium,
    )
    // The cards are read-only: disabled, with a no-op click, and showing identity.
    items.forEach { RelationshipItemCard(it, {}, enabled = false, showIdentity = true) }
}
