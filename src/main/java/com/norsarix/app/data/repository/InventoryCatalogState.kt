package com.norsarix.app.data.repository

import com.norsarix.app.data.model.Inventory
import com.norsarix.app.data.model.PendingInventoryCreation
import com.norsarix.app.data.model.PendingLocalClone
import com.norsarix.app.data.model.SetupPreset

/**
 * One immutable view of the Inventory catalog, so the presentation layer never
 * retains internally inconsistent pieces of that state.
 */
data class InventoryCatalogState(
    val source: String = "",
    val inventories: List<Inventory> = emptyList(),
    val selected: Inventory? = null,
    val loading: Boolean = true,
    val saving: Boolean = false,
    val error: InventoryCatalogProblem? = null,
    val mutationError: InventoryCatalogProblem? = null,
    val presets: List<SetupPreset> = emptyList(),
    val pendingCreation: PendingInventoryCreation? = null,
    val pendingClone: PendingLocalClone? = null,
    val cloudCreationAvailable: Boolean = false
) {
    /**
     * Derived from source and the selected Inventory so the two can never disagree; null whenever
     * nothing is selected, so callers must handle having no scope.
     */
    val scope: InventoryScope?
        get() = selected?.let { InventoryScope(source, it.id) }
}
