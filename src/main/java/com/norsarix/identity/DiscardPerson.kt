/*
 * Clears the vault when its saved pending record refers to the person in any field.
 */
package com.norsarix.identity

internal suspend fun ProvisionalSignIn.runDiscardPerson(personId: String, beforeDiscard: suspend (String?) -> Unit) {
    require(personId.matches(Regex("[0-9a-f]{32}")))
    val saved = vault.read()?.takeIf {
        it.deletedPersonId == personId ||
            it.renewingPersonId == personId ||
            it.preview?.person?.id == personId ||
            it.person?.id == personId ||
            it.establishment?.expectedPerson == personId ||
            it.link?.personId == personId
    }
    // beforeDiscard always runs, receiving null when no record matched.
    beforeDiscard(saved?.id)
    if (saved != null) vault.write(null)
}
