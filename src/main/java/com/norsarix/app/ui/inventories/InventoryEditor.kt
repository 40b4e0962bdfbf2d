/*
 * Holds the inventory creation form state, including the step history, and derives the
 * SetupSelection to use from the chosen preset and the retained and container kinds.
 */
package com.norsarix.app.ui.inventories

import com.norsarix.app.data.model.InventoryStorage
import com.norsarix.app.data.model.SetupPreset
import com.norsarix.app.data.model.SetupSelection

data class InventoryEditor(
    val inventoryId: String? = null,
    val name: String = "",
    val preset: SetupPreset? = null,
    val retained: Set<String> = emptySet(),
    val containers: Set<String> = emptySet(),
    val step: CreationStep = CreationStep.Choose,
    val history: List<CreationStep> = emptyList(),
    val customized: Boolean = false,
    val storage: InventoryStorage = InventoryStorage.Local,
) {
    val setup: SetupSelection?
        get() {
            // With no preset chosen, setup is null.
            val selected = preset ?: return null
            // An uncustomized preset with a native setup yields only id and version; otherwise
            // kinds keep the preset's order, and containers must also be retained, e.g. retained
            // {a,b} and containers {b,c} give kinds [a,b] and containers [b].
            return if (selected.nativeSetup != null && !customized) SetupSelection(
                selected.id,
                selected.version,
            )
            else SetupSelection(
                selected.id,
                selected.version,
                selected.kinds.filter { it.key in retained }.map { it.key },
                selected.kinds.filter { it.key in containers && it.key in retained }
                    .map { it.key },
            )
        }
}
