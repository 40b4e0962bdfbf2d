/*
 * Builds reviewable previews of relationship changes and saves an accepted review as an intent.
 * Each review function builds a RelationshipOperationBodyDocument, runs it through
 * relationshipPreview against the current replica checkpoint, and packs before and after
 * projections into a RelationshipReviewDocument. That document carries the preview's action id and
 * checkpoint token, which saveRelationshipReview checks before saving. Work is serialized by
 * synchronizing on the Store and, for most paths, running inside a transaction.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.InventoryReader
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.OperationId
import com.norsarix.reconciliation.ReconciliationOutcomeStatus
import com.norsarix.reconciliation.ReconciliationStatus
import com.norsarix.reconciliation.RelationshipAssociation
import com.norsarix.reconciliation.RelationshipDesignation
import com.norsarix.reconciliation.RelationshipKind
import com.norsarix.reconciliation.Relationships

/**
 * Projects the item's current assembly and its previewed assembly so the review can show the
 * membership change. A null assemblyId is passed through to SetPart unchanged.
 */
internal fun Store.reviewPart(
    person: String,
    inv: String,
    itemId: String,
    assemblyId: String?,
) = synchronized(this) {
    transaction {
        val snapshot = inventorySnapshot(person, inv)
        val before = Relationships.project(snapshot, itemId)
        // The body records the assembly read from the snapshot as well as the requested one, so
        // the operation states what it replaces.
        val body = RelationshipOperationBodyDocument.SetPart(itemId, before.assembly?.id, assemblyId)
        val preview = relationshipPreview(person, inv, body)
        val after = Relationships.project(preview.snapshot, itemId)
        RelationshipReviewDocument(
            ReplicaInventoryId(inv),
            preview.actionId,
            body,
            preview.checkpointToken,
            RelationshipReviewProjection.Part(before.item, before.assembly, after.assembly),
        )
    }
}

/**
 * Saves a previously built review and returns the snapshot produced by saveEffectiveIntent.
 */
internal fun Store.saveRelationshipReview(person: String, inv: String, review: RelationshipReviewDocument): InventorySnapshot =
    synchronized(this) {
        val snapshot = transaction {
            check(review.inventoryId == ReplicaInventoryId(inv)) {
                "This relationship review belongs to another Inventory."
            }
            val checkpoint = replicaCheckpoint(person, inv)
            // An action already in the checkpoint is a retry and skips the staleness check.
            val retried = requireNotNull(checkpoint.operations).any { it.id == review.actionId }
            // The token was computed from the checkpoint envelope at preview time. If the envelope
            // has changed since then, the tokens differ and the save is rejected unless it is a
            // retry.
            if (!retried && review.checkpointToken != checkpointToken(checkpoint.retainedEnvelope)) {
                throw StaleRelationshipReview()
            }
            saveEffectiveIntent(person, inv, review.actionId.value, review.body.kind.operationKind, review.body.retainedEnvelope())
        }
        // Runs after the transaction block returns, so the boundary is reached only once the save
        // has committed.
        hit(Store.Boundary.Committed)
        snapshot
    }

internal fun Store.reviewAssociation(
    person: String,
    inv: String,
    firstId: String,
    secondId: String,
    designation: RelationshipDesignation,
): RelationshipReviewDocument {
    // A fresh association id is generated on each call, so two reviews of the same pair carry
    // different ids.
    val body = RelationshipOperationBodyDocument.CreateAssociation(
        Store.id(),
        RelationshipAssociation(listOf(firstId, secondId), designation),
    )
    return associationReview(person, inv, body)
}

internal fun Store.reviewAssociationRole(
    person: String,
    inv: String,
    associationId: String,
    designation: RelationshipDesignation,
) = synchronized(this) {
    val snapshot = inventorySnapshot(person, inv)
    // Reads the association before previewing so the edit body carries its prior state.
    val before = snapshot.associations[associationId] ?: error("This association is no longer available.")
    associationReview(
        person,
        inv,
        RelationshipOperationBodyDocument.EditAssociation(associationId, before, designation),
    )
}

internal fun Store.reviewAssociationUnlink(person: String, inv: String, associationId: String) =
    synchronized(this) {
        val snapshot = inventorySnapshot(person, inv)
        val before = snapshot.associations[associationId] ?: error("This association is no longer available.")
        associationReview(
            person,
            inv,
            RelationshipOperationBodyDocument.UnlinkAssociation(associationId, before),
        )
    }

/**
 * Shared by the create, edit and unlink association reviews. It projects the association from the
 * snapshot before the change and from the previewed snapshot.
 */
private fun Store.associationReview(
    person: String,
    inv: String,
    body: RelationshipOperationBodyDocument,
) = synchronized(this) { transaction {
    val before = inventorySnapshot(person, inv)
    val preview = relationshipPreview(person, inv, body)
    val associationId = when (body) {
        is RelationshipOperationBodyDocument.CreateAssociation -> body.associationId
        is RelationshipOperationBodyDocument.EditAssociation -> body.associationId
        is RelationshipOperationBodyDocument.UnlinkAssociation -> body.associationId
        else -> error("Association review requires an association body")
    }
    // For a create, the association is normally absent before, so lhs is null. For an unlink, rhs
    // may be absent after.
    val lhs = Relationships.association(before, associationId)
    val rhs = Relationships.association(preview.snapshot, associationId)
    // Uses the prior association when present, otherwise the previewed one. It fails if neither
    // snapshot contains it.
    val association = checkNotNull(lhs ?: rhs)
    // End items are projected from the before snapshot, so each end must already exist there.
    val items = association.ends.map { Relationships.project(before, it).item }
    RelationshipReviewDocument(
        ReplicaInventoryId(inv),
        preview.actionId,
        body,
        preview.checkpointToken,
        RelationshipReviewProjection.Association(items, lhs, rhs),
    )
} }

/**
 * Previews creating a new item that is either a part of the anchor or linked to it by a new
 * association.
 */
internal fun Store.reviewRelatedItem(
    person: String,
    inv: String,
    anchorId: String,
    relation: RelationshipKind,
    item: AddDraftItem,
    designation: RelationshipDesignation = RelationshipDesignation(null, null),
) = synchronized(this) {
    transaction {
        // For Part, membership is set from anchorId below, so a partOf supplied by the caller is
        // refused.
        check(item.partOf == null) {
            "Review the new Item's membership through Add part."
        }
        if (relation == RelationshipKind.Part) {
            // A Part relation carries no designation; only GoesWith uses one.
            check(designation == RelationshipDesignation(null, null))
        }
        val before = inventorySnapshot(person, inv)
        val anchor = Relationships.project(before, anchorId).item
        val (associationId, body) = when (relation) {
            // A Part needs no association, so the association id is null and only the item is
            // created, with partOf pointing at the anchor.
            RelationshipKind.Part -> null to RelationshipOperationBodyDocument.CreateItem(
                item.copy(partOf = anchorId),
            )
            RelationshipKind.GoesWith -> {
                val associationId = Store.id()
                associationId to RelationshipOperationBodyDocument.CreateAssociatedItem(
                    item,
                    associationId,
                    RelationshipAssociation(listOf(anchorId, item.id), designation),
                )
            }
        }
        val preview = relationshipPreview(person, inv, body)
        val after = Relationships.project(preview.snapshot, item.id)
        // Null for Part, since no association id was generated.
        val afterAssociation = associationId?.let { Relationships.association(preview.snapshot, it) }
        val created = after.item
        // The owner label comes from the before snapshot; getValue throws if the item's owner is
        // not present there.
        val beforeOwner = before.owners.getValue(item.ownerId).name
        RelationshipReviewDocument(
            ReplicaInventoryId(inv),
            preview.actionId,
            body,
            preview.checkpointToken,
            RelationshipReviewProjection.RelatedItem(
                createdItemId = item.id,
                relation = relation,
                item = created,
                other = anchor,
                ownerLabel = beforeOwner,
                item.description,
                items = listOf(anchor, created),
                beforeAssembly = null,
                afterAssembly = after.assembly,
                beforeAssociation = null,
                afterAssociation = afterAssociation,
            ),
        )
    }
}

/**
 * Evaluates a body against the current checkpoint without saving it, under a newly generated
 * action id.
 */
private fun Store.relationshipPreview(
    person: String,
    inv: String,
    body: RelationshipOperationBodyDocument,
): RelationshipPreview {
    val checkpoint = replicaCheckpoint(person, inv)
    val actionId = ReplicaOperationId(Store.id())
    val result = preview(
        checkpoint,
        previewIntent(person, inv, actionId.value, body.kind.operationKind, body.retainedEnvelope()),
    )
    // A preview is accepted only if the whole evaluation succeeded and this specific action came
    // out Effective. Any other status aborts the review with a message for the user.
    check(result.status == ReconciliationStatus.Evaluated &&
        result.outcome(OperationId(actionId.value)).status == ReconciliationOutcomeStatus.Effective) {
        "This relationship cannot be saved. Review the Items, locations and role again."
    }
    // The token comes from the same checkpoint that the preview ran against;
    // saveRelationshipReview later compares it with the live checkpoint.
    return RelationshipPreview(
        actionId,
        checkpointToken(checkpoint.retainedEnvelope),
        InventoryReader.read(result.evaluatedState()),
    )
}
