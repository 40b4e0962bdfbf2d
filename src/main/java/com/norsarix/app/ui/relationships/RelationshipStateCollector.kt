/*
 * Acts as a flow collector that turns each relationship workflow state into a
 * RelationshipObservation and reports it to the session.
 */
package com.norsarix.app.ui.relationships

import com.norsarix.app.session.RelationshipObservation
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import kotlinx.coroutines.flow.FlowCollector

/** Reports the relationship workflow state to the session. */
internal object RelationshipStateCollector : FlowCollector<RelationshipState> {
    override suspend fun emit(value: RelationshipState) {
        // Without a draft, relation, destination and candidatesLoaded are all null; errorVisible
        // carries only whether a message exists, never its text.
        session.state(
            RelationshipObservation(
                relation = value.draft?.relation?.wireName,
                destination = value.draft?.page?.wireName,
                candidatesLoaded = value.draft?.attempted,
                busy = value.busy,
                errorVisible = value.errorMessage != null))
    }
}
