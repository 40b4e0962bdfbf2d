/*
 * Reports each emitted AiAddState to the session as an AiAddObservation. The observation is a
 * flattened summary of names, counts and flags rather than the state itself.
 */
package com.norsarix.app.ai

import com.norsarix.app.session.AiAddObservation
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import kotlinx.coroutines.flow.FlowCollector

internal object AiAddStateObserver : FlowCollector<AiAddState> {
    override suspend fun emit(value: AiAddState) {
        // Drafts become a total and a saved count; editor, crop and error become flags for whether
        // they are present.
        session.state(
            AiAddObservation(
                value.phase.name,
                value.drafts.size,
                value.drafts.count { it.isSaved },
                value.busy,
                value.editor != null,
                value.crop != null,
                value.capturing,
                value.refining,
                value.refinement?.status?.name,
                value.error != null
            )
        )
    }
}
