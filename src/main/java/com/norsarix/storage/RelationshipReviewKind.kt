/*
 * Restricts relationship reviews to six supported operation kinds, each reusing its operation
 * kind's wire name for storage.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.SupportedOperationKind

enum class RelationshipReviewKind(val operationKind: SupportedOperationKind) {
    SetPart(SupportedOperationKind.SetPart),
    CreateAssociation(SupportedOperationKind.CreateAssociation),
    EditAssociation(SupportedOperationKind.EditAssociation),
    UnlinkAssociation(SupportedOperationKind.UnlinkAssociation),
    CreateItem(SupportedOperationKind.CreateItem),
    CreateAssociatedItem(SupportedOperationKind.CreateAssociatedItem);

    val wireName: String
        get() = operationKind.wireName

    companion object {
        /**
         * singleOrNull makes an unknown string, or one matched by two entries, throw
         * IllegalArgumentException rather than pick a kind.
         */
        fun fromWire(value: String): RelationshipReviewKind = entries.singleOrNull { it.wireName == value }
            ?: throw IllegalArgumentException("Invalid relationship review Kind")
    }
}
