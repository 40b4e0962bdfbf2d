/*
 * Turns each nullable identity choice state into an IdentityChoiceObservation tagged with the
 * inventory connection screen and records it through session.state.
 */
package com.norsarix.app.ui.inventories

import com.norsarix.app.session.IdentityChoiceObservation
import com.norsarix.app.session.IdentityChoiceScreen
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import com.norsarix.app.ui.identity.InitialIdentityChoiceState
import kotlinx.coroutines.flow.FlowCollector

// Records each identity choice state of the inventory connection screen in the session.
internal object IdentityChoiceCollector : FlowCollector<InitialIdentityChoiceState?> {
    /**
     * A null state records false for all three booleans, because pending == true treats a missing
     * value as false.
     */
    override suspend fun emit(value: InitialIdentityChoiceState?) {
        session.state(
            IdentityChoiceObservation(
                IdentityChoiceScreen.InventoryConnection,
                value != null,
                value?.warning != null,
                value?.pending == true,
            ),
        )
    }
}
