/*
 * Zero-argument callback that forwards each invocation to the view model's cancel.
 */
package com.norsarix.app.identity

internal class PersonDeletionRecoveryCancel6(
    private val model: PersonDeletionRecoveryViewModel,
) : Function0<Unit> {
    override fun invoke() {
        model.cancel()
    }
}
