/*
 * Reports each emitted identity choice state to the first screen's session observation, where a
 * null value marks the choice inactive and the warning and pending values are reduced to present
 * or absent.
 */
package com.norsarix.app.ui.identity

import com.norsarix.app.session.IdentityChoiceObservation
import com.norsarix.app.session.IdentityChoiceScreen
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import kotlinx.coroutines.flow.FlowCollector

internal object IdentityChoiceObserver : FlowCollector<InitialIdentityChoiceState?> {
    override suspend fun emit(value: InitialIdentityChoiceState?) {
        session.state(IdentityChoiceObservation(
            screen = IdentityChoiceScreen.FirstScreen,
            active = value != null,
            warning = value?.warning != null,
            inProgress = value?.pending == true,
        ))
    }
}
