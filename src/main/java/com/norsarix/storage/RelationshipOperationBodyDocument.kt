/*
 * Models the request bodies of relationship operations as a sealed set of data classes, one per
 * RelationshipReviewKind, each fixing its own kind. Conversion to JSON and back goes through
 * RelationshipReviewDocumentCodec, so this type holds no encoding logic. Decoding through admit
 * needs the kind passed in separately from the JSON object.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.RelationshipAssociation
import com.norsarix.reconciliation.RelationshipDesignation

sealed interface RelationshipOperationBodyDocument {
    /**
     * Each subtype overrides this with a constant, so the kind follows from the class and is never
     * stored per instance.
     */
    val kind: RelationshipReviewKind

    data class CreateItem(val item: AddDraftItem) : RelationshipOperationBodyDocument {
        override val kind = RelationshipReviewKind.CreateItem
    }

    data class CreateAssociatedItem(
        val item: AddDraftItem,
        val associationId: String,
        val association: RelationshipAssociation,
    ) : RelationshipOperationBodyDocument {
        override val kind = RelationshipReviewKind.CreateAssociatedItem
    }

    data class SetPart(
        val itemId: String,
        val expectedAssemblyId: String?,
        val assemblyId: String?,
    ) : RelationshipOperationBodyDocument {
        override val kind = RelationshipReviewKind.SetPart
    }

    data class CreateAssociation(
        val associationId: String,
        val association: RelationshipAssociation,
    ) : RelationshipOperationBodyDocument {
        override val kind = RelationshipReviewKind.CreateAssociation
    }

    data class EditAssociation(
        val associationId: String,
        val expected: RelationshipAssociation,
        val designation: RelationshipDesignation,
    ) : RelationshipOperationBodyDocument {
        override val kind = RelationshipReviewKind.EditAssociation
    }

    data class UnlinkAssociation(
        val associationId: String,
        val expected: RelationshipAssociation,
    ) : RelationshipOperationBodyDocument {
        override val kind = RelationshipReviewKind.UnlinkAssociation
    }

    /**
     * Delegates to the codec, so the JSON shape of each subtype is defined there.
     */
    fun retainedEnvelope(): JsonObject = RelationshipReviewDocumentCodec.body(this)

    companion object {
        // The caller supplies the kind next to the JSON, and the codec receives both to choose
        // which body type to build.
        fun admit(kind: RelationshipReviewKind, value: JsonObject): RelationshipOperationBodyDocument =
            RelationshipReviewDocumentCodec.decodeBody(value, kind)
    }
}
