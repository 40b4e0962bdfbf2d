/*
 * Editor state for one item, keyed by a non-null itemId, with draft, dirty, save and error flags.
 */
package com.norsarix.app.session

data class ItemEditorObservation(
    val itemId: String,
    val hasDraft: Boolean,
    val dirty: Boolean,
    val busy: Boolean,
    val saved: Boolean,
    val hasError: Boolean,
) : StateObservation
