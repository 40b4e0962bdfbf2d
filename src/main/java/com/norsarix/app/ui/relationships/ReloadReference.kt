/*
 * Wraps a RelationshipWorkflow as a no-argument function; each invoke calls reload.
 */
package com.norsarix.app.ui.relationships

private class ReloadReference(private val workflow: RelationshipWorkflow) : () -> Unit {
    override fun invoke() = workflow.reload()
}
