/*
 * Attempts sign-out for the reviewed person, passing the current loss confirmation; if that
 * throws, it runs lifecycle recovery on the IO dispatcher, and if recovery also fails, it installs
 * a fresh review and rethrows.
 */
package com.norsarix.app.ui.identity

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun continueSignOut(
    model: IdentitySettingsViewModel,
    review: SignOutReview,
    current: IdentitySettingsState,
) {
    val person = review.cloud.personId
    model.requirePerson(person)
    try {
        checkNotNull(model.lifecycle).signOut(person, current.confirmSignOutLoss)
    } catch (cause: CancellationException) {
        // Cancellation must propagate as is, so that it does not trigger recovery.
        throw cause
    } catch (failure: Exception) {
        val recovered = withContext(Dispatchers.IO) {
            checkNotNull(model.lifecycle).recover()
        }
        // A successful recovery absorbs the original failure.
        if (recovered) return
        // Not recovered: show a fresh review and report the failure.
        val state = model.state.value
        // Clearing the confirmation makes the user confirm the loss again against the new review.
        model.mutableState.value = state.copy(
            signOut = SignOutReview(checkNotNull(model.lifecycle).reviewSignOut(person)),
            confirmSignOutLoss = false,
        )
        throw failure
    }
}
