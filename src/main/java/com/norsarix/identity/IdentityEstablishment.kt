package com.norsarix.identity

import kotlinx.serialization.Serializable

/**
 * expectedPerson has no backing field, so it is never serialized.
 */
@Serializable
data class IdentityEstablishment(
    val localPersonId: String,
    val acknowledgeSeparate: Boolean,
    val existingPerson: String?,
    val identity: IdentityKey? = null,
) {
    /** The existing person if one is set, otherwise the local person id. */
    val expectedPerson: String get() = existingPerson ?: localPersonId
}
