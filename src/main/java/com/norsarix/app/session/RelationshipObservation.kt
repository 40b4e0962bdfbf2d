package com.norsarix.app.session

/** Host-local, typed observation of the part-relationship page opener. */
data class RelationshipObservation(
    val relation: String?,
    val page: String?,
    val attempted: Boolean?,
    val busy: Boolean,
    val error: Boolean,
) : StateObservation
