/*
 * When signalled, checks whether the lifecycle needs cleanup and, if so, cancels and awaits the
 * running work, closes the identity choice if configured, and starts a busy Erasing state.
 */
package com.norsarix.app.ui.identity

import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.FlowCollector

internal class CleanupCollector(private val model: FirstScreenViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // A failed check is treated as cleanup still being required.
        val cleanupPending = runCatching { model.lifecycle?.requiresCleanup() == true }
            .getOrElse { failure ->
                if (failure is CancellationException || failure !is Exception) throw failure
                true
            }
        if (!cleanupPending) return
        // Joining lets the cancelled job finish its own state writes before the Erasing state
        // replaces them.
        model.workJob?.cancelAndJoin()
        if (model.configured) model.identityChoice.close()
        // Built fresh instead of copied, so unnamed fields take their defaults; the attempt count
        // rises by one, e.g. 2 to 3.
        model.mutableState.value = FirstScreenState(
            step = FirstScreenStep.Erasing,
            busy = true,
            cleanupAttempt = model.state.value.cleanupAttempt + 1,
            canCancel = model.state.value.step == FirstScreenStep.Inventories || model.state.value.resetNavigation,
        )
    }
}
