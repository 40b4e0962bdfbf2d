/*
 * Marks the matching unconfirmed connection busy, links the identity through the view model's
 * identity choice, and starts the initial review only when linking succeeds.
 */
package com.norsarix.app.ui.inventories

import android.app.Activity
import com.norsarix.app.session.session
import com.norsarix.identity.IdentityLinkOffer
import com.norsarix.identity.SignInMethod

// Links the identity for an unconfirmed connection and, once linked, reviews the initial inventory.
internal class LinkIdentityAction(
    private val method: SignInMethod,
    private val model: InventoryConnectionViewModel,
    private val offer: IdentityLinkOffer,
    private val activity: Activity,
    private val inventoryId: String,
) {
    suspend fun run() {
        // The action is logged before any state check, so it is recorded even when nothing else
        // happens.
        session.action("inventories.connection.identity.link", "method" to method.name)
        val current = model.state.value ?: return
        // The action proceeds only while the screen still shows this inventory and it is
        // unconfirmed.
        val unconfirmed = if (current.inventoryId == inventoryId && !current.confirmed) current else null
        if (unconfirmed == null) return
        // Busy is set and any earlier review cleared before the link call starts.
        model.mutableState.value = unconfirmed.copy(
            busy = true,
            review = null,
        )
        val identityChoice = model.identityChoice ?: return
        // reviewInitial gets the offer's attempt id only when link returns true.
        if (identityChoice.link(offer, method, activity))
            model.reviewInitial(offer.attemptId, inventoryId)
    }
}
