package com.norsarix.app.data.repository

import com.norsarix.app.ai.RetainedAddDraftCodec
import com.norsarix.app.ai.RetainedAddItem
import com.norsarix.app.ui.relationships.RelationshipCodec
import com.norsarix.app.ui.relationships.RelationshipReview
import com.norsarix.app.ui.relationships.RelationshipReviewBody
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.Locations
import com.norsarix.reconciliation.MoveOptions
import com.norsarix.reconciliation.MoveReview
import com.norsarix.reconciliation.RelatedItemLocations
import com.norsarix.reconciliation.RelationshipDesignation
import com.norsarix.reconciliation.RelationshipKind
import com.norsarix.storage.reviewMove
import com.norsarix.storage.saveMoveReview
import com.norsarix.storage.reviewAssociationRole
import com.norsarix.storage.reviewAssociationUnlink
import com.norsarix.storage.reviewRelatedItem
import com.norsarix.storage.saveRelationshipReview
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class InventorRepository @Inject constructor(
    private val dataChangeNotifier: DataChangeNotifier,
) {
    suspend fun reviewAssociationRole(
        associationId: String,
        designation: RelationshipDesignation,
    ): RelationshipReview.Association = withContext(Dispatchers.IO) {
        val local = getLocal()
        // The cast fails loudly instead of passing another review kind to the caller.
        val review = RelationshipCodec.review(
            reviewAssociationRole(
                store = local.store,
                person = local.personFor(inventoryId()),
                inventoryId = inventoryId(),
                associationId = associationId,
                designation = RelationshipCodec.storageDesignation(designation),
            ),
        ) as? RelationshipReview.Association
            ?: error("Store returned another relationship review")
        val body = review.body as? RelationshipReviewBody.EditAssociation
            ?: error("Store returned another association action")
        // Reject a review whose association or role differs from the request, so the user never
        // confirms a change they did not ask for.
        require(body.associationId == associationId && body.designation == designation) {
            "Association review changed the requested role"
        }
        review
    }

    suspend fun reviewAssociationUnlink(associationId: String): RelationshipReview.Association = withContext(Dispatchers.IO) {
        val local = getLocal()
        val review = RelationshipCodec.review(
            reviewAssociationUnlink(
                store = local.store,
                person = local.personFor(inventoryId()),
                inventoryId = inventoryId(),
                associationId = associationId,
            ),
        ) as? RelationshipReview.Association
            ?: error("Store returned another relationship review")
        val body = review.body as? RelationshipReviewBody.UnlinkAssociation
            ?: error("Store returned another association action")
        // Same guard as for roles: the unlink must target the requested association.
        require(body.associationId == associationId) { "Association review changed the requested link" }
        review
    }

    /**
     * Unlike the review calls, this reads a snapshot and does not validate the result.
     */
    suspend fun relatedItemLocations(anchorId: String, kindId: String): RelatedItemLocations = withContext(Dispatchers.IO) {
        val local = getLocal()
        Locations.forNewItem(local.snapshot(inventoryId()), anchorId, kindId)
    }

    suspend fun reviewRelatedItem(
        anchorId: String,
        relation: RelationshipKind,
        item: RetainedAddItem,
        designation: RelationshipDesignation,
    ): RelationshipReview.RelatedItem = withContext(Dispatchers.IO) {
        val local = getLocal()
        val review = RelationshipCodec.review(
            reviewRelatedItem(
                store = local.store,
                person = local.personFor(inventoryId()),
                inventoryId = inventoryId(),
                anchorId = anchorId,
                relation = RelationshipCodec.storageKind(relation),
                item = RetainedAddDraftCodec.storageItem(item),
                designation = RelationshipCodec.storageDesignation(designation),
            ),
        ) as? RelationshipReview.RelatedItem
            ?: error("Store returned another relationship review")
        // Check the identity of the new Item, the relation and the anchor before looking at the
        // body.
        require(
            review.createdItemId == item.id &&
                review.relation == relation &&
                review.other.id == anchorId,
        ) { "Related-Item review changed the requested Items" }
        // Only two shapes are accepted. A Part becomes a CreateItem whose partOf is the anchor.
        // GoesWith becomes a CreateAssociatedItem whose ends are exactly [anchor, new item], in
        // that order.
        when (val body = review.body) {
            is RelationshipReviewBody.CreateItem -> require(
                relation == RelationshipKind.Part && body.item.fields.partOf == anchorId,
            ) { "New Part review changed its assembly" }
            is RelationshipReviewBody.CreateAssociatedItem -> require(
                relation == RelationshipKind.GoesWith &&
                    body.association.ends == listOf(anchorId, item.id) &&
                    body.association.designation == designation,
            ) { "New associated Item review changed its relationship" }
            else -> error("Store returned another related-Item action")
        }
        review
    }

    suspend fun saveRelationshipReview(review: RelationshipReview): InventorySnapshot = withContext(Dispatchers.IO) {
        val local = getLocal()
        // A review from another Inventory is refused before any write is attempted.
        require(review.inventoryId == inventoryId()) { "Relationship review belongs to another Inventory" }
        try {
            saveRelationshipReview(
                store = local.store,
                person = local.personFor(inventoryId()),
                inventoryId = inventoryId(),
                review = RelationshipCodec.storageReview(review),
            )
        } finally {
            // Notify in finally so listeners hear of the intent even when the save throws.
            dataChangeNotifier.notifyLocalIntent()
        }
    }

    suspend fun moveOptions(itemIds: List<String>): MoveOptions = withContext(Dispatchers.IO) {
        val local = getLocal()
        val options = Locations.moves(local.snapshot(inventoryId()), itemIds)
        // Needs both size and set checks. Order may differ: [a, b] against [b, a] passes. A
        // dropped or added id fails. [a, b] against [a, b, b] fails only on size.
        require(options.itemIds.size == itemIds.size && options.itemIds.toSet() == itemIds.toSet()) {
            "Move options changed the selected Items"
        }
        options
    }

    suspend fun reviewMove(itemIds: List<String>, destinationId: String): MoveReview = withContext(Dispatchers.IO) {
        val local = getLocal()
        val review = reviewMove(
            store = local.store,
            person = local.personFor(inventoryId()),
            inventoryId = inventoryId(),
            itemIds = itemIds,
            destinationId = destinationId,
        )
        // The store's request must match the one asked for, with the same id rules as moveOptions,
        // so a different move is never shown for confirmation.
        require(
            review.request.destinationId == destinationId &&
                review.request.itemIds.size == itemIds.size &&
                review.request.itemIds.toSet() == itemIds.toSet(),
        ) { "Move review changed the requested Move" }
        review
    }

    suspend fun saveMoveReview(review: MoveReview): InventorySnapshot = withContext(Dispatchers.IO) {
        val local = getLocal()
        try {
            saveMoveReview(
                store = local.store,
                person = local.personFor(inventoryId()),
                inventoryId = inventoryId(),
                review = review,
            )
        } finally {
            // Runs whether or not saveMoveReview succeeds, so listeners are told of every save
            // attempt.
            dataChangeNotifier.notifyLocalIntent()
        }
    }

}
