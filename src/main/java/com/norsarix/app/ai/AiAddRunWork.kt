/*
 * Runs a suspending block on an AiAddWorkflow and turns any non-cancellation failure into an error
 * message in its mutable state. It clears busy afterwards, whether the block succeeds or fails.
 */
package com.norsarix.app.ai

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun AiAddWorkflow.runWork(block: suspend () -> Unit) = try {
    block()
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    failWith(error)
} finally {
    resetState()
}

private fun AiAddWorkflow.failWith(error: Exception) = mutable.update {
    // A pending photo overrides the error's own message; otherwise an AiFailure explanation comes
    // first, then the exception message.
    val message = if (pendingPhoto != null) "Couldn't store this Photo. Retry before leaving, or discard it to retake."
        else (error as? AiFailure)?.access?.explanation ?: error.message
            ?: "Couldn't finish. Your draft is retained."
    // Only the Analyzing phase switches to Error; any other phase stays as it is and just gains
    // the message.
    it.copy(phase = if (it.phase == AiAddPhase.Analyzing) AiAddPhase.Error else it.phase, error = message)
}

private fun AiAddWorkflow.resetState() = mutable.update {
    it.copy(busy = false)
}
