/*
 * Zero-argument callback that forwards each invocation to the view model's continueFromReceipt.
 */
package com.norsarix.app.identity

internal class PersonDeletionRecoveryContinue(
    private val model: PersonDeletionRecoveryViewModel,
) : Function0<Unit> {
    override fun invoke() {
        model.continueFromReceipt()
    }
}
