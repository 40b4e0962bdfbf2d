/*
 * Zero-argument callback that forwards each invocation to the view model's resume.
 */
package com.norsarix.app.identity

internal class PersonDeletionRecoveryResume5(
    private val model: PersonDeletionRecoveryViewModel,
) : Function0<Unit> {
    override fun invoke() {
        model.resume()
    }
}
