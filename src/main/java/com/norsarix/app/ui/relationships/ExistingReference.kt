/*
 * Wraps a RelationshipWorkflow as a no-argument function; each invoke calls existing.
 */
package com.norsarix.app.ui.relationships

private class ExistingReference(private val workflow: RelationshipWorkflow) : () -> Unit {
    override fun invoke() = workflow.existing()
}
