/*
 * Models the payload of each sync action as a sealed set of variants, each exposing the
 * SyncActionKind it stands for. Most variants fix their kind as a constant. Correction and Detail
 * derive their kind from their sub-kind through exhaustive whens. Catalog takes its kind as a
 * constructor argument and checks it against its change. Unsupported keeps an unknown wire kind
 * with its canonical text and reports a null kind, so callers reading kind must handle null.
 */
package com.norsarix.app.ui.sync

import com.norsarix.app.ai.RetainedAddItem
import com.norsarix.app.ui.correction.CorrectionBody
import com.norsarix.app.ui.correction.CorrectionKind
import com.norsarix.app.ui.editor.DetailReviewBody
import com.norsarix.app.ui.editor.DetailReviewKind
import com.norsarix.reconciliation.CatalogChange
import com.norsarix.reconciliation.Setup

sealed interface SyncIntentBody {
    /** Action kind of this body variant; null for unsupported bodies. */
    val kind: SyncActionKind?

    data class CreateItem(val item: RetainedAddItem) : SyncIntentBody {
        // Because kind is declared in the body rather than the constructor, it is left out of
        // equals, hashCode, toString and copy, and its type narrows to a non-null SyncActionKind.
        override val kind = SyncActionKind.CreateItem
    }

    data class EditItem(val itemId: String, val changes: SyncItemChanges) : SyncIntentBody {
        override val kind = SyncActionKind.EditItem
    }

    data class MoveItems(val itemIds: List<String>, val destinationId: String?) : SyncIntentBody {
        override val kind = SyncActionKind.MoveItems
    }

    data class DeleteItem(val itemId: String, val targetIds: List<String>) : SyncIntentBody {
        override val kind = SyncActionKind.DeleteItem
    }

    data class SetPart(
        val itemId: String,
        val expectedAssemblyId: String?,
        val assemblyId: String?,
    ) : SyncIntentBody {
        override val kind = SyncActionKind.SetPart
    }

    data class CreateAssociation(
        val associationId: String,
        val association: SyncAssociation,
    ) : SyncIntentBody {
        override val kind = SyncActionKind.CreateAssociation
    }

    data class EditAssociation(
        val associationId: String,
        val expected: SyncAssociation,
        val designation: SyncAssociationDesignation,
    ) : SyncIntentBody {
        override val kind = SyncActionKind.EditAssociation
    }

    data class UnlinkAssociation(
        val associationId: String,
        val expected: SyncAssociation,
    ) : SyncIntentBody {
        override val kind = SyncActionKind.UnlinkAssociation
    }

    data class CreateAssociatedItem(
        val item: RetainedAddItem,
        val associationId: String,
        val association: SyncAssociation,
    ) : SyncIntentBody {
        override val kind = SyncActionKind.CreateAssociatedItem
    }

    data class Correction(
        val correctionKind: CorrectionKind,
        val correctionBody: CorrectionBody,
    ) : SyncIntentBody {
        /**
         * The when has no else branch, so adding a CorrectionKind constant stops compilation until
         * it is mapped here; for example, SetupReplacement yields ReplaceSetup.
         */
        override val kind = when (correctionKind) {
            CorrectionKind.Item -> SyncActionKind.CorrectItem
            CorrectionKind.SetupReplacement -> SyncActionKind.ReplaceSetup
        }
    }

    data class Catalog(
        val change: CatalogChange,
        override val kind: SyncActionKind,
    ) : SyncIntentBody {

        init {
            // This check runs on construction and on copy alike, throwing IllegalArgumentException
            // when kind differs from change.kind(), so no Catalog can carry a mismatched kind;
            // unlike the other variants, kind here takes part in equals and hashCode.
            require(kind == change.kind()) { "Catalog action kind and values disagree" }
        }
    }

    data class ConfigureSetup(
        val expected: Setup,
        val replacement: Setup,
    ) : SyncIntentBody {
        override val kind = SyncActionKind.ConfigureSetup
    }

    data class Detail(
        val reviewKind: DetailReviewKind,
        val reviewBody: DetailReviewBody,
    ) : SyncIntentBody {
        /**
         * Each of the four review kinds maps to its own action kind; with no else branch, a new
         * DetailReviewKind must be added here before the code compiles.
         */
        override val kind = when (reviewKind) {
            DetailReviewKind.Promote -> SyncActionKind.PromoteDetail
            DetailReviewKind.Retire -> SyncActionKind.RetireDetail
            DetailReviewKind.RenameChoice -> SyncActionKind.RenameChoice
            DetailReviewKind.RetireChoice -> SyncActionKind.RetireChoice
        }
    }

    data class CancelAction(val operationId: String) : SyncIntentBody {
        override val kind = SyncActionKind.CancelAction
    }

    /** Body of an unrecognised wire kind, kept as its canonical text; it has no action kind. */
    data class Unsupported(
        val wireKind: String,
        val canonicalBody: String,
    ) : SyncIntentBody {
        override val kind: SyncActionKind? = null
    }
}
