/*
 * Holds relationship review UI state as one immutable value: an optional draft and options, a busy
 * flag, an optional error message, and related lookups whose lists start empty.
 */
package com.norsarix.app.ui.relationships

import com.norsarix.app.data.model.NodeType
import com.norsarix.app.data.model.Owner
import com.norsarix.reconciliation.ItemReviewSummary
import com.norsarix.reconciliation.RelatedItemLocations
import com.norsarix.reconciliation.RelationshipOptions

data class RelationshipState(
    val draft: RelationshipDraft? = null,
    val options: RelationshipOptions? = null,
    val busy: Boolean = false,
    val errorMessage: String? = null,
    val roleItems: List<ItemReviewSummary>? = null,
    val locations: RelatedItemLocations? = null,
    val types: List<NodeType> = emptyList(),
    val owners: List<Owner> = emptyList(),
)
