/*
 * Lists what a relationship draft does, each with a lowercase wire name.
 */
package com.norsarix.app.ui.relationships

enum class RelationshipDraftAction(val wireName: String) {
    Link("link"),
    Create("create"),
    Edit("edit"),
    Unlink("unlink"),
}
