package com.norsarix.app.data.repository

import com.norsarix.app.data.model.Item
import com.norsarix.app.data.model.ItemSearchResult
import com.norsarix.app.ui.relationships.RelationshipCodec
import com.norsarix.app.ui.relationships.RelationshipReview
import com.norsarix.app.ui.relationships.RelationshipReviewBody
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.RelationshipDesignation
import com.norsarix.reconciliation.RelationshipKind
import com.norsarix.reconciliation.RelationshipOptions
import com.norsarix.reconciliation.RelationshipProjection
import com.norsarix.reconciliation.Relationships
import com.norsarix.storage.keepEditingCorrectionDraft
import com.norsarix.storage.discardCorrectionDraft
import com.norsarix.storage.saveCorrectionReview
import com.norsarix.storage.reviewPart
import com.norsarix.storage.reviewAssociation
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class InventorRepository @Inject constructor(
    private val dataChangeNotifier: DataChangeNotifier,
) {

    suspend fun keepEditingCorrectionDraft(handle: String) = withContext(Dispatchers.IO) {
        val local = getLocal()
        // With four arguments this call cannot match the one-parameter method, so it resolves to
        // the imported storage function rather than recursing. Changing either signature can alter
        // which one is picked.
        keepEditingCorrectionDraft(
            local.store,
            local.personFor(inventoryId()),
            inventoryId(),
            handle,
        )
        // Makes the block return Unit whatever the storage call returns.
        Unit
    }

    suspend fun discardCorrectionDraft(handle: String) = withContext(Dispatchers.IO) {
        val local = getLocal()
        discardCorrectionDraft(
            local.store,
            local.personFor(inventoryId()),
            inventoryId(),
            handle,
        )
        Unit
    }

    suspend fun saveCorrectionReview(handle: String): InventorySnapshot =
        withContext(Dispatchers.IO) {
            val local = getLocal()
            try {
                saveCorrectionReview(
                    local.store,
                    local.personFor(inventoryId()),
                    inventoryId(),
                    handle,
                )
            } finally {
                // Runs even when the save throws, so listeners hear of a write that may be
                // partial, and the exception still propagates. Keeping or discarding a draft never
                // notifies.
                dataChangeNotifier.notifyLocalIntent()
            }
        }

    suspend fun getItem(itemId: String): Item? = withContext(Dispatchers.IO) {
        getLocal().item(inventoryId(), itemId)
    }

    suspend fun searchItems(query: String): List<Item> = withContext(Dispatchers.IO) {
        getLocal().search(inventoryId(), query)
    }

    suspend fun searchInventory(
        query: String,
        kindIds: List<String> = emptyList(),
        ownerIds: List<String> = emptyList(),
    ): List<ItemSearchResult> = withContext(Dispatchers.IO) {
        getLocal().searchResults(
            inventoryId(),
            query,
            kindIds,
            ownerIds,
        )
    }

    suspend fun relationships(itemId: String): RelationshipProjection =
        withContext(Dispatchers.IO) {
            // Takes a fresh snapshot on every call, so two calls in a row may see different data.
            Relationships.project(getLocal().snapshot(inventoryId()), itemId)
        }

    suspend fun relationshipOptions(
        itemId: String,
        relation: RelationshipKind,
    ): RelationshipOptions =
        withContext(Dispatchers.IO) {
            // Throws IllegalArgumentException if the options are anchored on another Item.
            Relationships.options(getLocal().snapshot(inventoryId()), itemId, relation)
                .also { options ->
                    require(options.item.id == itemId) {
                        "Relationship options changed the anchor Item"
                    }
                }
        }

    suspend fun reviewPart(
        itemId: String,
        assemblyId: String,
    ): RelationshipReview.Part =
        withContext(Dispatchers.IO) {
            val local = getLocal()
            // A review of another kind fails with IllegalStateException, and one for different ids
            // fails with IllegalArgumentException.
            RelationshipCodec.review(
                reviewPart(
                    local.store,
                    local.personFor(inventoryId()),
                    inventoryId(),
                    itemId,
                    assemblyId,
                ),
            ).let { review ->
                (review as? RelationshipReview.Part)
                    ?: error("Store returned another relationship review")
            }.also { review ->
                require(
                    review.body.itemId == itemId &&
                        review.body.assemblyId == assemblyId,
                ) {
                    "Part review changed the requested membership"
                }
            }
        }

    suspend fun reviewAssociation(
        firstId: String,
        secondId: String,
        designation: RelationshipDesignation,
    ): RelationshipReview.Association =
        withContext(Dispatchers.IO) {
            val local = getLocal()
            RelationshipCodec.review(
                reviewAssociation(
                    local.store,
                    local.personFor(inventoryId()),
                    inventoryId(),
                    firstId,
                    secondId,
                    RelationshipCodec.storageDesignation(designation),
                ),
            ).let { review ->
                (review as? RelationshipReview.Association)
                    ?: error("Store returned another relationship review")
            }.also { review ->
                val body = review.body as? RelationshipReviewBody.CreateAssociation
                    ?: error("Store returned another association action")
                // Ends are compared as an ordered list, so a review with the two ids swapped is
                // rejected. The designation is sent in storage form and must decode back equal to
                // the caller's value.
                require(
                    body.association.ends == listOf(firstId, secondId) &&
                        body.association.designation == designation,
                ) {
                    "Association review changed the requested relationship"
                }
            }
        }
}
