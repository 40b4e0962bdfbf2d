/*
 * Reloads all inventories for the session's person on each change signal and publishes them into
 * the catalog state. Each attempt waits for the catalog to be idle, notes the generation, and
 * publishes only if nothing changed during the IO load. A failure sets an error tagged with its
 * generation, and a later successful publish at that same generation clears it.
 */
package com.norsarix.app.data.repository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

internal class FollowChangesCollector(
    private val catalog: InventoryCatalog,
    private val adapter: LocalInventories,
) : FlowCollector<Unit> {
    override suspend fun emit(nothing: Unit) {
        // Reload once the catalog is idle; start over if a load or save began in the meantime.
        while (true) {
            catalog.state.first { !it.loading && !it.saving }
            val version = catalog.generation
            try {
                val person = catalog.session?.personId()
                val inventories = withContext(Dispatchers.IO) { adapter.all(person) }
                if (version == catalog.generation && !catalog.state.value.loading && !catalog.state.value.saving) {
                    catalog.mutableState.update { current ->
                        val selected = inventories.firstOrNull { it.id == current.selected?.id }
                        current.copy(
                            inventories = inventories,
                            selected = selected,
                            error = if (catalog.followerErrorGeneration == version) null else current.error,
                        )
                    }
                    catalog.followerErrorGeneration = null
                    return
                }
            } catch (cause: CancellationException) {
                // Cancellation must propagate rather than be reported as a refresh failure.
                throw cause
            } catch (cause: Exception) {
                // Failures from an outdated generation are dropped without touching state.
                if (version == catalog.generation) {
                    catalog.followerErrorGeneration = version
                    catalog.mutableState.update {
                        it.copy(error = catalogProblem(cause, InventoryCatalogProblem.RefreshFailed))
                    }
                }
                return
            }
        }
    }
}
