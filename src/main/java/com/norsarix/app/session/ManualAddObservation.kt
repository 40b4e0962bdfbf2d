/*
 * Manual add form state: visibility, busy, saved form, scan presence and error flags.
 */
package com.norsarix.app.session

data class ManualAddObservation(
    val visible: Boolean,
    val busy: Boolean,
    val formSaved: Boolean,
    val hasScan: Boolean,
    val errorCandidate: Boolean,
) : StateObservation
