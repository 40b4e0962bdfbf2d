package com.norsarix.app.identity

/**
 * Click handler that asks the model to refresh; it keeps only the model reference.
 */
internal class PersonDeletionRecoveryRefresh11(
    private val model: PersonDeletionRecoveryViewModel,
) : Function0<Unit> {
    override fun invoke() {
        model.refresh()
    }
}
