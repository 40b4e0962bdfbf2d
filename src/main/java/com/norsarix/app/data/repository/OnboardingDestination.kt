/*
 * Validates a pending onboarding, stopping with IllegalStateException at the first rule that
 * fails.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.OnboardingChoice
import com.norsarix.app.data.model.PendingInventoryOnboarding
import com.norsarix.storage.InventoryStorageMode

internal suspend fun checkOnboardingDestination(
    pending: PendingInventoryOnboarding,
    adapter: LocalInventories,
) {
    // Every destination must belong to the selected source and person and
    // already be stored in the cloud.
    check(pending.source == adapter.source)
    // ConnectLocal checks only the pending inventory, while other choices check all existing cloud
    // inventories, which must be present and non-empty.
    val destinations = when (pending.choice) {
        OnboardingChoice.ConnectLocal -> listOf(pending.inventoryId)
        else -> checkNotNull(pending.existingCloud).inventories.also {
            check(it.isNotEmpty())
        }
    }
    destinations.forEach { destination ->
        check(adapter.personFor(destination) == pending.personId)
        // A null personId fails here even if personFor also returned null.
        check(
            adapter.store.storageMode(checkNotNull(pending.personId), destination) ==
                InventoryStorageMode.Cloud,
        )
    }
}
