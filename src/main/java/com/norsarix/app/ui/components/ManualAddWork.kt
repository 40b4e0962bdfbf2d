/*
 * Runs one suspending block of manual-add work on a ManualAddWorkflow and records any failure in
 * the workflow's mutable state. Cancellation is rethrown as is. Whatever happens, busy is cleared
 * afterwards.
 */
package com.norsarix.app.ui.components

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal class ManualAddWork(
    private val block: suspend () -> Unit,
    private val workflow: ManualAddWorkflow,
) {
    suspend fun execute() {
        try {
            block()
        } catch (error: CancellationException) {
            // Cancellation is not reported as a form error.
            throw error
        } catch (error: Exception) {
            // A null exception message falls back to this fixed text, so the UI always has
            // something to show.
            val message = error.message ?: "Couldn't finish. Keep the draft and retry."
            // The message goes both to the top-level error and to the form's error; with no form,
            // only the top-level error is set.
            workflow.mutable.update { state ->
                state.copy(
                    error = message,
                    form = state.form?.copy(error = message),
                )
            }
        } finally {
            // Runs after success, failure and cancellation alike, so busy never stays true after
            // the block exits.
            finish()
        }
    }

    private fun finish() {
        workflow.mutable.update { state ->
            state.copy(
                busy = false,
                form = state.form,
            )
        }
    }
}
