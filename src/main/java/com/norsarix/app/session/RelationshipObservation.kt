package com.norsarix.app.session

/** Host-local, typed observation of the part-relationship page opener. */
data class RelationshipObservation(
    val relation: String?,
    val destination: String?,
    val candidatesLoaded: Boolean?,
    val busy: Boolean,
    val errorVisible: Boolean,
) : StateObservation
