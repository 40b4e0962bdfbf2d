/*
 * Typed snapshot of the preset library: preset count plus editor, busy and failure flags.
 */
package com.norsarix.app.session

data class PresetLibraryObservation(
    val presets: Int,
    val editorOpen: Boolean,
    val busy: Boolean,
    val failed: Boolean,
) : StateObservation
