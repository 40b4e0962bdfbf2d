/*
 * Relationship kinds, each keyed by the wire string that the codec parses back.
 */
package com.norsarix.reconciliation

enum class RelationshipKind(val wireName: String) {
    Part("part"),
    GoesWith("goes_with"),
}
