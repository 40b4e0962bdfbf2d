/*
 * Zero-argument callback that forwards each invocation to the view model's openReceipt.
 */
package com.norsarix.app.identity

internal class PersonDeletionRecoveryOpenReceipt(
    private val model: PersonDeletionRecoveryViewModel,
) : Function0<Unit> {
    override fun invoke() {
        model.openReceipt()
    }
}
