/*
 * Identifies where a preset lives: owner, storage kind and optional sign-in id.
 */
package com.norsarix.app.data.repository

data class PresetLocation(
    val personId: String,
    val storage: PresetStorage,
    val signInId: String? = null,
)
