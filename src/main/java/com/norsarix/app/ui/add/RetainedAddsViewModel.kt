/*
 * Loads the selected inventory's retained Adds into one state flow and mirrors each emitted state
 * to the session. refresh marks the state as loading. It then either replaces the whole state with
 * the fetched list, or keeps the old entries and adds a plain error message.
 */
package com.norsarix.app.ui.add

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.session.RetainedAddsObservation
import com.norsarix.app.session.session
import com.norsarix.app.session.state

import dagger.hilt.android.lifecycle.HiltViewModel

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class RetainedAddsViewModel @Inject constructor(
    repository: InventorRepository,
) : ViewModel() {
    private val repository = repository.forSelectedInventory()

    private val mutable = MutableStateFlow(RetainedAddsState())
    val state: StateFlow<RetainedAddsState> = mutable.asStateFlow()

    init {
        // Report every state change to the session as an observation.
        viewModelScope.launch {
            // This collector runs for the ViewModel's lifetime. Each observation carries only the
            // loading flag, the entry count and whether an error exists, never the entries or the
            // message text.
            state.collect {
                session.state(
                    RetainedAddsObservation(it.loading, it.entries.size, it.error != null),
                )
            }
        }
    }

    fun refresh() {
        session.action("retainedAdds.refresh")
        viewModelScope.launch {
            // The previous error is cleared while the new load runs, and the current entries stay
            // visible.
            mutable.update { it.copy(loading = true, error = null) }
            try {
                // On success the state is rebuilt from the defaults, so error goes back to null.
                mutable.value = RetainedAddsState(
                    loading = false,
                    entries = repository.retainedAdds(),
                )
            } catch (cause: CancellationException) {
                // Cancellation of viewModelScope is rethrown so the catch below does not report it
                // as a load failure.
                throw cause
            } catch (_: Exception) {
                // Calm, plain copy - never a raw transport detail: a failed refresh
                // is "couldn't load", not a technical status.
                mutable.update { it.copy(loading = false, error = "Couldn't load retained Adds. Try again.") }
            }
        }
    }
}
