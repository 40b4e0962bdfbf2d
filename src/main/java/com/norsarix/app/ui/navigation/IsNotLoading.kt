package com.norsarix.app.ui.navigation

import com.norsarix.app.data.repository.InventoryCatalogState

// Predicate used to wait until the inventory catalog has finished loading.
internal suspend fun isNotLoading(state: InventoryCatalogState): Boolean {
    // True once loading is false. This body never suspends itself.
    return !state.loading
}
