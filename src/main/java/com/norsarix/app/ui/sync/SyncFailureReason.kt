package com.norsarix.app.ui.sync

/** Why a retained sync action could not take effect, with a user-facing explanation. */
enum class SyncFailureReason(val explanation: String) {
    /**
     * Each explanation is shown to users; rewording it changes what they read, not which reason
     * applies.
     */
    MissingDependency("Another action this depends on cannot currently take effect."),
    MissingValue("An Item or value this action needs is no longer available."),
    FilingCycle("This would create a circular filing relationship."),
    OwnerConflict("The selected Owner cannot be used for this change."),
    ChangedInventory("The Inventory changed after this action was saved."),
}
