/*
 * A suspending action that does nothing when invoked and returns Unit.
 */
package com.norsarix.app.ai

internal class AiAddCloseCorrection : suspend () -> Unit {
    override suspend fun invoke() = Unit
}
