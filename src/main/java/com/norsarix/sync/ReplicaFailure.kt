/*
 * Classifies replica error responses as a deleted person, a changed identity or anything else.
 */
package com.norsarix.sync

enum class ReplicaFailure {
    PersonDeleted,
    IdentityChanged,
    Other,
}
