/*
 * Wraps a RelationshipWorkflow as a no-argument function; each invoke calls reviewRole.
 */
package com.norsarix.app.ui.relationships

private class ReviewRoleReference(private val workflow: RelationshipWorkflow) : () -> Unit {
    override fun invoke() = workflow.reviewRole()
}
