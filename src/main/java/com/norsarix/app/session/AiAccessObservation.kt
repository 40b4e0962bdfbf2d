package com.norsarix.app.session

/** The AI Access screen: the current access state, and whether a check is running. */
data class AiAccessObservation(
    val access: String?,
    val checking: Boolean,
) : StateObservation
