/*
 * Pairs an IdentityChoiceScreen with active, warning and in-progress flags as one snapshot.
 */
package com.norsarix.app.session

data class IdentityChoiceObservation(
    val screen: IdentityChoiceScreen,
    val active: Boolean,
    val warning: Boolean,
    val inProgress: Boolean,
) : StateObservation
