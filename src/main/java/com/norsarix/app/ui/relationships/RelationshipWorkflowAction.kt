package com.norsarix.app.ui.relationships

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Runs a relationship action. Failures other than cancellation are shown as the state's error;
 * cancellation is rethrown. The busy flag is always cleared afterwards.
 */
internal suspend fun RelationshipWorkflow.runAction(block: suspend () -> Unit) {
    try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        // A failure with no message falls back to this fixed text.
        mutable.update { it.copy(errorMessage = error.message ?: "Couldn't save this relationship. Your confirmation is retained.") }
    } finally {
        // Runs on success, failure and cancellation alike.
        mutable.update { it.copy(busy = false) }
    }
}
