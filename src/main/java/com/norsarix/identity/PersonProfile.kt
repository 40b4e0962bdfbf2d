/*
 * Pairs one person with the list of identities bound to them.
 */
package com.norsarix.identity

data class PersonProfile(
    val person: PersonIdentity,
    val identities: List<BoundIdentity>,
)
