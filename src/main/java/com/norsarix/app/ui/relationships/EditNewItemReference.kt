/*
 * Wraps a RelationshipWorkflow as a no-argument function; each invoke calls editNewItem.
 */
package com.norsarix.app.ui.relationships

private class EditNewItemReference(private val workflow: RelationshipWorkflow) : () -> Unit {
    override fun invoke() = workflow.editNewItem()
}
