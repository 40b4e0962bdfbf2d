/*
 * Checks the person id is 32 lowercase hex characters, then passes it to beginLocked.
 */
package com.norsarix.identity

internal suspend fun ProvisionalSignIn.runBeginRenewal(personId: String): ProvisionalSignInState {
    require(personId.matches(Regex("[0-9a-f]{32}")))
    return beginLocked(personId)
}
