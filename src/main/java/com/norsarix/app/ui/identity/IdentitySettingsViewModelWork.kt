/*
 * Runs one identity-settings step for IdentitySettingsViewModel and turns any failure other than
 * cancellation into an error state. Each catch rethrows CancellationException, so a cancelled
 * coroutine is never shown as an error. After a failure, the code looks up the active session's
 * authorization state. That state, along with the error type, decides the message and how much of
 * the current state is kept. The finally block clears busy on every outcome, including
 * cancellation.
 */
package com.norsarix.app.ui.identity

import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.IdentityConflict
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.SignInRequired

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun IdentitySettingsViewModel.work(block: suspend () -> Unit) {
    try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        // The re-check below can replace the error, and the message and state then follow the
        // replacement instead.
        var failure: Exception = error
        if (error is PersonDeleted) {
            // With no person id, the original PersonDeleted stands unchecked. If requirePerson
            // returns normally, it stands too.
            state.value.personId?.let { person ->
                try {
                    withContext(Dispatchers.IO) { requirePerson(person) }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (unavailable: Exception) {
                    failure = unavailable
                }
            }
        }

        // For IdentityConflict, an in-progress unlink is tested before an in-progress link.
        val message = when (failure) {
            is PersonDeleted -> "This Person has been deleted."
            is SignInRequired -> "Sign in again to manage your identity. Your local work is retained."
            is IdentityConflict -> when {
                state.value.unlinking != null -> "This sign-in couldn't be removed. Verify another listed sign-in that you'll keep."
                state.value.linking -> "These identities couldn't be linked. Sign-ins that belong to different Persons keep separate Inventories and AI entitlements."
                else -> "The sign-in changed. Reload your identity information."
            }
            else -> "Couldn't finish this step. Your changes are retained. Try again."
        }
        val current = state.value
        // An unreachable session leaves the authorization state unknown.
        val authorization = try {
            // A missing person id, a missing session, or any exception from state() all leave
            // authorization null.
            current.personId?.let { active?.state(it) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (unavailable: Exception) {
            null
        }
        // For example, FreshSignInRequired with both signIn and browser present gives true. A null
        // or RevocationPending authorization gives false.
        val providersAvailable = authorization != null &&
            authorization !in setOf(AuthorizationState.PersonDeleted, AuthorizationState.RevocationPending) &&
            signIn != null &&
            browser != null
        // PersonDeleted resets to a blank state that holds only the error. IdentityConflict keeps
        // the current state only while authorization is known and not deleted, and re-enables
        // sign-in only if no link or unlink was under way. SignInRequired cancels linking and
        // unlinking.
        mutableState.value = when (failure) {
            is PersonDeleted -> IdentitySettingsState(error = message)
            is IdentityConflict -> if (authorization != null && authorization != AuthorizationState.PersonDeleted) current.copy(
                error = message,
                canAuthenticate = providersAvailable && !current.linking && current.unlinking == null
            ) else IdentitySettingsState(error = message)
            is SignInRequired -> current.copy(
                error = message,
                canAuthenticate = providersAvailable,
                revocation = if (authorization == AuthorizationState.RevocationPending) RevocationStep.Authenticate else RevocationStep.None,
                linking = false,
                unlinking = null
            )
            else -> current.copy(error = message)
        }.let {
            // A pending revocation overrides the result. It disables sign-in and marks revocation
            // Pending unless it is already Authenticate. While a revocation is in progress,
            // FreshSignInRequired resets the state but keeps personId, and PersonDeleted resets it
            // with the deleted message whatever the original error was.
            if (authorization == AuthorizationState.RevocationPending) it.copy(
                canAuthenticate = false,
                revocation = if (it.revocation == RevocationStep.Authenticate) RevocationStep.Authenticate else RevocationStep.Pending,
                linking = false,
                unlinking = null
            ) else if (current.revocation != RevocationStep.None && authorization == AuthorizationState.FreshSignInRequired) IdentitySettingsState(
                error = message,
                personId = current.personId,
                canAuthenticate = providersAvailable
            ) else if (current.revocation != RevocationStep.None && authorization == AuthorizationState.PersonDeleted) IdentitySettingsState(error = "This Person has been deleted.") else it
        }
    } finally {
        // The step is over whatever its outcome.
        mutableState.value = state.value.copy(busy = false)
    }
}
