/*
 * Runs one suspending block and turns any ordinary exception into a user-facing message, while
 * cancellation still propagates. During Loading or Erasing every failure gets one generic message;
 * otherwise the failure type picks a fallback text that is first handed to the model's recovery
 * screen and only written as an error if that call fails. The busy flag is cleared however the
 * block ends.
 */
package com.norsarix.app.ui.identity

import com.norsarix.app.data.repository.LocalInventoryReviewRequired
import com.norsarix.identity.IdentityConflict
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.SignInRequired
import java.util.concurrent.CancellationException

internal class WorkRunner(
    private val block: suspend () -> Unit,
    private val model: FirstScreenViewModel,
) {
    suspend fun run() {
        try {
            block()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            handleFailure(failure)
        } finally {
            resetBusy()
        }
    }

    private suspend fun handleFailure(failure: Exception) {
        when (model.state.value.step) {
            FirstScreenStep.Loading,
            FirstScreenStep.Erasing,
            -> setMessage("Couldn't open Inventor. Try again.")

            else -> {
                val fallback = when (failure) {
                    is LocalInventoryReviewRequired -> "Local work needs an Inventory review before this sign-in can finish. Your work is retained."
                    is IdentityConflict -> "This sign-in needs an identity review before continuing."
                    is PersonDeleted -> "This Person has been deleted."
                    is SignInRequired -> "Sign in again to finish opening your Inventories."
                    else -> "Couldn't finish sign-in. Try again when you're ready."
                }
                runCatching { model.showRecovery(fallback) }
                    .onFailure { recoveryFailure ->
                        if (recoveryFailure is CancellationException || recoveryFailure !is Exception) throw recoveryFailure
                        // Reached only for an ordinary exception from recovery, because
                        // cancellation and non-Exception throwables are rethrown just above.
                        setMessage(fallback)
                    }
            }
        }
    }

    private fun setMessage(message: String) {
        model.mutableState.value = model.state.value.copy(
            error = message,
        )
    }

    private fun resetBusy() {
        model.mutableState.value = model.state.value.copy(busy = false)
    }
}
