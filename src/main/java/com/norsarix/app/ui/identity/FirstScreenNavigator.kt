/*
 * Turns each change of step into a session navigation to a route such as firstScreen/Erasing,
 * skipping Inventories, with the shared reference remembering the last step seen.
 */
package com.norsarix.app.ui.identity

import com.norsarix.app.session.session
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class FirstScreenNavigator(
    private val previous: Ref.ObjectRef<FirstScreenStep?>,
) : FlowCollector<FirstScreenState> {
    override suspend fun emit(value: FirstScreenState) {
        if (value.step != previous.element && value.step != FirstScreenStep.Inventories) {
            val route = "firstScreen/${value.step.name}"
            session.navigation(route, emptyMap(), listOf(route))
        }
        // Recorded even for Inventories, so a later step counts as a change.
        previous.element = value.step
    }
}
