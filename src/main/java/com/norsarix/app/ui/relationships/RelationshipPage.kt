/*
 * Names the steps of the relationship flow, each with a lowercase wire name.
 */
package com.norsarix.app.ui.relationships

enum class RelationshipPage(val wireName: String) {
    Loading("loading"),
    Method("method"),
    NewItem("new"),
    Location("location"),
    Existing("existing"),
    Role("role"),
    Review("review"),
}
