/*
 * User actions for the owners screen, as one sealed set: loading and navigation, toast and retry
 * handling, add and rename dialogs, and per-owner default marking and deletion keyed by OwnerId.
 */
package com.norsarix.app.ui.owners

import com.norsarix.app.data.model.Owner
import com.norsarix.reconciliation.OwnerId

sealed interface OwnersIntent {
    data object Back : OwnersIntent
    data object RetryLoad : OwnersIntent
    data object ConsumeToast : OwnersIntent
    data object RetryOwnerAction : OwnersIntent
    data object OpenRenameRecovery : OwnersIntent
    data object DismissRename : OwnersIntent

    data object ShowAdd : OwnersIntent
    data object DismissAdd : OwnersIntent
    /**
     * SaveAdd and SaveRename carry no payload, so the name they save must come from an earlier
     * draft intent.
     */
    data class SetAddDraft(val name: String) : OwnersIntent
    data object SaveAdd : OwnersIntent

    data class ShowRename(val owner: Owner) : OwnersIntent
    data class SetRenameDraft(val name: String) : OwnersIntent
    data object SaveRename : OwnersIntent

    data class MarkDefault(val ownerId: OwnerId) : OwnersIntent
    data class Delete(val ownerId: OwnerId) : OwnersIntent
}
