/*
 * Appends personal presets after local ones, and without personal presets only the local ones
 * remain.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.SetupPreset

internal suspend fun refreshPresets(catalog: InventoryCatalog): List<SetupPreset> =
    catalog.local.presets + (catalog.personalPresets?.catalogue().orEmpty())
