/*
 * Zero-argument callback that forwards each invocation to the view model's refresh.
 */
package com.norsarix.app.identity

internal class PersonDeletionRecoveryRefresh12(
    private val model: PersonDeletionRecoveryViewModel,
) : Function0<Unit> {
    override fun invoke() {
        model.refresh()
    }
}
