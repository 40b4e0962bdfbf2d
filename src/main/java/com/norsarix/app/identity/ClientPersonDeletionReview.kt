/*
 * Bundles a Person deletion review, its pending-work review and cloud access into one value.
 */
package com.norsarix.app.identity

import com.norsarix.app.util.ClientPendingWorkReview
import com.norsarix.storage.CloudAccess
import com.norsarix.storage.PersonDeletionClientReview

/**
 * The access property is internal, so code outside this module cannot read it.
 */
class ClientPersonDeletionReview(
    val native: PersonDeletionClientReview,
    val pendingWork: ClientPendingWorkReview,
    internal val access: CloudAccess,
)
