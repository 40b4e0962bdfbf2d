/*
 * Item deletion state. Attempted is nullable, so it can be absent rather than false.
 */
package com.norsarix.app.session

data class ItemDeletionObservation(
    val review: Boolean,
    val attempted: Boolean?,
    val busy: Boolean,
    val error: Boolean,
) : StateObservation
