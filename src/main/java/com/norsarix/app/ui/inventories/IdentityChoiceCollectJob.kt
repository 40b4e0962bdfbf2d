/*
 * Feeds every initial identity choice state into IdentityChoiceCollector; run returns Nothing, so
 * it ends only by cancellation or exception.
 */
package com.norsarix.app.ui.inventories

import com.norsarix.app.ui.identity.InitialIdentityChoice

internal class IdentityChoiceCollectJob(private val identity: InitialIdentityChoice) {
    suspend fun run(): Nothing = identity.state.collect(IdentityChoiceCollector)
}
