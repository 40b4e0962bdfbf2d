/*
 * Zero-argument callback that forwards each invocation to the view model's copyReceipt.
 */
package com.norsarix.app.identity

internal class PersonDeletionRecoveryCopyReceipt(
    private val model: PersonDeletionRecoveryViewModel,
) : Function0<Unit> {
    override fun invoke() {
        model.copyReceipt()
    }
}
