/*
 * Holds the state of one inventory onboarding attempt; the optional fields default to an
 * unacknowledged ConnectLocal choice with no existing cloud destination.
 */
package com.norsarix.app.data.model

data class PendingInventoryOnboarding(
    val source: String,
    val attemptId: String,
    val localPersonId: String,
    val inventoryId: String,
    val trackingOwnerId: String?,
    val acknowledgeSeparate: Boolean = false,
    val personId: String? = null,
    val destinationReady: Boolean = false,
    val choice: OnboardingChoice = OnboardingChoice.ConnectLocal,
    val existingCloud: ExistingCloudDestination? = null,
    val usingActiveSession: Boolean = false,
) {
    val destinationInventoryId: String?
        get() = if (choice == OnboardingChoice.ConnectLocal) {
            inventoryId
        } else {
            // Throws IllegalStateException when existingCloud is null, and yields null unless
            // exactly one inventory is listed.
            checkNotNull(existingCloud).inventories.singleOrNull()
        }
}
