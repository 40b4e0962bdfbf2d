/*
 * Turns sync intents that touch Item relationships (assembly parts, associations between two
 * Items, newly created Items) into review text and editing controls. recoveryItemSummary resolves
 * an Item ID to its name, kind and File in path, using the inventory first and the retained
 * created Item second, and the other functions use it to label rows and choices.
 * RelationshipIntentValues shows an intent's values read-only. RelationshipReplacementFields lets
 * the user edit a replacement: each control copies the body and passes it to the change callback.
 * refreshRelationshipGuard re-reads the expected association or assembly from the current
 * inventory, and relationshipReplacementReady reports whether the association can be saved.
 */
package com.norsarix.app.ui.sync

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.norsarix.app.ai.RetainedAddItem
import com.norsarix.app.session.getSession
import com.norsarix.app.ui.components.AssociationReview
import com.norsarix.app.ui.components.ItemReviewRows
import com.norsarix.app.ui.components.reviewPath
import com.norsarix.app.ui.correction.CorrectionAssociation
import com.norsarix.app.ui.correction.CorrectionFiling
import com.norsarix.app.ui.correction.CorrectionInventory
import com.norsarix.reconciliation.ItemReviewSummary
import com.norsarix.reconciliation.KindId
import com.norsarix.reconciliation.RelationshipAssociation
import com.norsarix.reconciliation.RelationshipDesignation
import com.norsarix.reconciliation.RelationshipRole

/**
 * An Item already in the inventory wins over the created Item. Any other unknown ID gets
 * placeholder text. The path is collected from child up to root and then reversed. Example: fileIn
 * "b", b is InItem "a", a is at InventoryRoot; this collects [b, a] and returns [a, b].
 */
internal fun recoveryItemSummary(
    inventory: CorrectionInventory,
    itemId: String,
    created: RetainedAddItem? = null,
): ItemReviewSummary {
    inventory.items[itemId]?.let { return inventory.summary(itemId) }
    if (created?.id != itemId) return ItemReviewSummary(itemId, "Unavailable Item", "Unavailable Kind", emptyList())
    val path = mutableListOf<String>()
    // Guards against filing cycles while walking up the File in chain.
    val seen = mutableSetOf(itemId)
    var cursor = created.fileIn
    while (cursor != null) {
        // add returns false for an ID already visited. The loop records a placeholder that names
        // the ID and stops instead of looping forever.
        if (!seen.add(cursor)) {
            path += "Unavailable location ($cursor)"
            break
        }
        val parent = inventory.items[cursor]
        if (parent == null) {
            path += "Unavailable location ($cursor)"
            break
        }
        path += parent.name
        // The NeedsLocation marker is appended after the parent's name, so after the reversal it
        // comes first in the path.
        cursor = when (val filing = parent.filing) {
            CorrectionFiling.InventoryRoot -> null
            is CorrectionFiling.InItem -> filing.itemId
            is CorrectionFiling.NeedsLocation -> {
                path += "Needs a location"
                null
            }
        }
    }
    // A kind that is missing from setup and an empty name both fall back to fixed placeholder text
    // instead of failing.
    val kind = inventory.setup.kinds[KindId(created.kindId)]?.label ?: "Unavailable Kind"
    return ItemReviewSummary(
        created.id,
        created.name.ifEmpty { "Unnamed Item" },
        kind,
        path.asReversed(),
    )
}

/**
 * Choices are sorted by Item ID. The label joins name, kind, path and ID, so Items with the same
 * name can still be told apart. The first value of each pair is the ID that gets selected.
 */
internal fun relationshipItemChoices(inventory: CorrectionInventory): List<Pair<String, String>> =
    inventory.items.keys.sorted().map { itemId ->
        val summary = recoveryItemSummary(inventory, itemId)
        itemId to "${summary.name} · ${summary.kind} · ${reviewPath(summary.path)} · Item ID: $itemId"
    }

@Composable
private fun AssemblyValue(label: String, itemId: String?, inventory: CorrectionInventory) {
    Text(label, style = MaterialTheme.typography.titleMedium)
    if (itemId == null) Text("None") else ItemReviewRows(listOf(recoveryItemSummary(inventory, itemId)))
}

/**
 * Returns null unless the association is ready. SavedAssociation uses that null to show a warning
 * in place of the association review.
 */
private fun SyncAssociation.reviewed(): RelationshipAssociation? =
    if (!ready) null else RelationshipAssociation(ends, RelationshipDesignation(designation.role, designation.itemId))

@Composable
private fun SavedAssociation(
    association: SyncAssociation,
    inventory: CorrectionInventory,
    created: RetainedAddItem? = null,
) {
    // created is passed so that an end pointing at the not-yet-saved Item can still be summarized.
    val rows = association.ends.map { recoveryItemSummary(inventory, it, created) }
    val reviewed = association.reviewed()
    if (reviewed == null) {
        Text("Choose a valid role and two distinct Items before saving again.")
        ItemReviewRows(rows)
    } else {
        AssociationReview(reviewed, rows)
    }
}

/**
 * EditAssociation is shown as the expected association with the proposed designation put in its
 * place. Body types not listed render nothing.
 */
@Composable
internal fun RelationshipIntentValues(body: SyncIntentBody, inventory: CorrectionInventory) {
    when (body) {
        is SyncIntentBody.SetPart -> {
            ItemReviewRows(listOf(recoveryItemSummary(inventory, body.itemId)))
            AssemblyValue("Previous assembly", body.expectedAssemblyId, inventory)
            AssemblyValue("New assembly", body.assemblyId, inventory)
            Text("The Item stays at its File in location.")
        }
        is SyncIntentBody.CreateItem -> {
            body.item.fields.partOf?.let { AssemblyValue("Assembly", it, inventory) }
        }
        is SyncIntentBody.CreateAssociation -> SavedAssociation(body.association, inventory)
        is SyncIntentBody.EditAssociation ->
            SavedAssociation(body.expected.copy(designation = body.designation), inventory)
        is SyncIntentBody.UnlinkAssociation -> {
            Text("Unlink these Items. Both remain at their File in locations.")
            SavedAssociation(body.expected, inventory)
        }
        is SyncIntentBody.CreateAssociatedItem -> SavedAssociation(body.association, inventory, body.item)
        else -> Unit
    }
}

/**
 * Readiness uses the same combinations that are displayed, so an edit is judged on the expected
 * ends with the new designation. Types not listed always count as ready.
 */
internal fun relationshipReplacementReady(body: SyncIntentBody): Boolean = when (body) {
    is SyncIntentBody.CreateAssociation -> body.association.ready
    is SyncIntentBody.EditAssociation -> body.expected.copy(designation = body.designation).ready
    is SyncIntentBody.CreateAssociatedItem -> body.association.ready
    else -> true
}

/**
 * The expected snapshot is replaced with the association currently in the inventory. If that
 * association is gone, the body is returned unchanged. For SetPart, expectedAssemblyId becomes the
 * Item's current partOf, which is null when the Item is missing.
 */
internal fun refreshRelationshipGuard(
    body: SyncIntentBody,
    inventory: CorrectionInventory,
): SyncIntentBody = when (body) {
    is SyncIntentBody.EditAssociation ->
        inventory.associations[body.associationId]?.let { body.copy(expected = it.syncAssociation()) } ?: body
    is SyncIntentBody.UnlinkAssociation ->
        inventory.associations[body.associationId]?.let { body.copy(expected = it.syncAssociation()) } ?: body
    is SyncIntentBody.SetPart -> body.copy(expectedAssemblyId = inventory.items[body.itemId]?.partOf)
    else -> body
}

/**
 * The stored role string is matched by wireName. An unmatched non-null string leaves role null and
 * is kept in unsupportedRole, so the row shows no selection instead of losing the value.
 */
private fun CorrectionAssociation.syncAssociation(): SyncAssociation = SyncAssociation(
    ends = ends,
    designation = SyncAssociationDesignation(
        role = RelationshipRole.entries.singleOrNull { it.wireName == role },
        itemId = roleItemId,
        unsupportedRole = role?.takeUnless { value -> RelationshipRole.entries.any { it.wireName == value } },
    ),
)

/**
 * Each onSelect is remembered with the values it captures as keys, so a new body or callback
 * rebuilds the lambda rather than copying a stale body.
 */
@Composable
internal fun RelationshipReplacementFields(
    body: SyncIntentBody,
    inventory: CorrectionInventory,
    change: (SyncIntentBody) -> Unit,
) {
    if (body is SyncIntentBody.CreateItem) {
        val nested = body.item.fields
        // The leading null option lets "None" clear partOf.
        val options = listOf<Pair<String?, String>>(null to "None") + relationshipItemChoices(inventory)
        Choice(
            "Assembly",
            nested.partOf,
            options,
            onSelect = remember(body, change) {
                { value -> change(body.copy(item = body.item.copy(fields = nested.copy(partOf = value)))) }
            },
        )
        Text("Review the new Item's File in location independently from its assembly.")
    }
    // Picking another Part re-runs refreshRelationshipGuard, so expectedAssemblyId follows the
    // newly chosen Item. A null pick is ignored because a part is required.
    if (body is SyncIntentBody.SetPart) {
        Choice(
            "Part",
            body.itemId,
            relationshipItemChoices(inventory),
            onSelect = remember(body, inventory, change) {
                { value -> value?.let { change(refreshRelationshipGuard(body.copy(itemId = it), inventory)) } }
            },
        )
        AssemblyValue("Current assembly", body.expectedAssemblyId, inventory)
        Choice(
            "Assembly",
            body.assemblyId,
            listOf<Pair<String?, String>>(null to "None") + relationshipItemChoices(inventory),
            onSelect = remember(body, change) { { value -> change(body.copy(assemblyId = value)) } },
        )
        Text("The Item stays at its File in location.")
    }

    // Bodies that are not associations stop here, after any CreateItem or SetPart controls above.
    val association = when (body) {
        is SyncIntentBody.CreateAssociation -> body.association
        is SyncIntentBody.EditAssociation -> body.expected
        is SyncIntentBody.UnlinkAssociation -> body.expected
        is SyncIntentBody.CreateAssociatedItem -> body.association
        else -> return
    }
    // For edits, the proposed designation overrides the stored one. The other bodies read it from
    // their association.
    val current = (body as? SyncIntentBody.EditAssociation)?.designation ?: association.designation
    val created = (body as? SyncIntentBody.CreateAssociatedItem)?.item
    val items = relationshipItemChoices(inventory)
    Text("Both Items keep their reviewed File in locations.")
    // Edit and Unlink show the stored association read-only, and their ends cannot be changed.
    // Unlink returns before the role controls.
    if (body is SyncIntentBody.EditAssociation || body is SyncIntentBody.UnlinkAssociation) {
        Text("Current association", style = MaterialTheme.typography.titleMedium)
        SavedAssociation(association, inventory)
        if (body is SyncIntentBody.UnlinkAssociation) {
            Text("Unlink these Items. Both remain at their File in locations.")
            return
        }
    } else {
        // The end that is the created Item is shown as a fixed summary and not as a choice.
        association.ends.forEachIndexed { index, selected ->
            if (created?.id == selected) {
                ItemReviewRows(listOf(recoveryItemSummary(inventory, selected, created)))
            } else {
                val label = when {
                    body is SyncIntentBody.CreateAssociatedItem -> "Linked Item"
                    index == 0 -> "First Item"
                    else -> "Second Item"
                }
                // The other end's ID is removed so both ends cannot be the same Item. Example:
                // with ends ["a", "b"] and index 0, "b" is filtered out.
                val loadedOptions = items.filter { it.first != association.ends[1 - index] }
                Choice(
                    label,
                    selected,
                    loadedOptions,
                    onSelect = remember(body, association, index, change) {
                        { value ->
                            value?.let {
                                change(body.withAssociation(association.replaceEnd(index, it)))
                            }
                        }
                    },
                )
            }
        }
    }
    // A role row counts as selected only while no unsupported role is held. So with an unsupported
    // role, not even "No label" appears chosen until the user picks one.
    listOf<Pair<RelationshipRole?,
            String>>(
        null to "No label",
        RelationshipRole.Accessory to RelationshipRole.Accessory.label,
        RelationshipRole.Spare to RelationshipRole.Spare.label,
    ).forEach { (role, label) ->
        Row(
            Modifier
                .fillMaxWidth()
                .selectable(
                    selected = current.role == role && current.unsupportedRole == null,
                    role = Role.RadioButton,
                    onClick = remember(body, current, role, change) {
                        {
                            // The action is logged to the session before the change is applied.
                            getSession().action("sync.replacement.chooseRole")
                            change(body.withDesignation(current.select(role)))
                        }
                    },
                )
                .testTag("sync.role:${role?.wireName ?: "none"}"),
        ) {
            RadioButton(selected = current.role == role && current.unsupportedRole == null, onClick = null)
            Text(label, Modifier.padding(12.dp))
        }
    }
    // The second group appears only once a role is chosen. It offers both ends, summarized with
    // the created Item where that applies.
    current.role?.let { role ->
        Text("Which Item is the ${role.label.lowercase()}?")
        association.ends.forEach { itemId ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = current.itemId == itemId,
                        role = Role.RadioButton,
                        onClick = remember(body, current, itemId, change) {
                            {
                                getSession().action("sync.replacement.chooseRoleItem")
                                change(body.withDesignation(current.selectItem(itemId)))
                            }
                        },
                    )
                    .testTag("sync.roleItem:$itemId"),
            ) {
                RadioButton(selected = current.itemId == itemId, onClick = null)
                Column {
                    ItemReviewRows(listOf(recoveryItemSummary(inventory, itemId, created)))
                }
            }
        }
    }
}

/**
 * Only create bodies carry ends that can be edited. Any other body comes back unchanged.
 */
private fun SyncIntentBody.withAssociation(association: SyncAssociation): SyncIntentBody = when (this) {
    is SyncIntentBody.CreateAssociation -> copy(association = association)
    is SyncIntentBody.CreateAssociatedItem -> copy(association = association)
    else -> this
}

/**
 * Create bodies store the designation inside their association. EditAssociation keeps it in a
 * separate field, so expected stays intact as the guard. Other bodies are unchanged.
 */
private fun SyncIntentBody.withDesignation(designation: SyncAssociationDesignation): SyncIntentBody = when (this) {
    is SyncIntentBody.CreateAssociation -> copy(association = association.copy(designation = designation))
    is SyncIntentBody.CreateAssociatedItem -> copy(association = association.copy(designation = designation))
    is SyncIntentBody.EditAssociation -> copy(designation = designation)
    else -> this
}
