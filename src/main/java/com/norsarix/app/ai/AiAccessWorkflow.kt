/*
 * Holds the AI access state. On construction it starts reporting every state to the session and
 * then starts a first check. Each refresh marks the state as checking, asks the repository, and
 * publishes the result. Any failure other than cancellation is published as Unavailable.
 */
package com.norsarix.app.ai

import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.session.AiAccessObservation
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AiAccessWorkflow internal constructor(private val repository: InventorRepository, private val scope: CoroutineScope) {
    private val mutable = MutableStateFlow(AiAccessState())
    val state: StateFlow<AiAccessState> = mutable.asStateFlow()
    init {
        // Report every state change to the session
        scope.launch { state.collect { session.state(AiAccessObservation(it.access?.name, it.checking)) } }
        refresh()
    }

    fun refresh() {
        session.action("aiAccess.check")
        scope.launch {
            mutable.value = mutable.value.copy(checking = true)
            // Cancellation is rethrown so a cancelled scope stops the coroutine instead of being
            // recorded as Unavailable.
            val access = try { repository.aiAccess() } catch (e: CancellationException) { throw e } catch (_: Exception) { AiAccess.Unavailable }
            mutable.value = AiAccessState(access, false)
        }
    }
}
