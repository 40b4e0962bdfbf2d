/*
 * Submits a link, passing the intent's challenge, both proofs and person id.
 */
package com.norsarix.identity

internal suspend fun ProvisionalSignIn.runSubmitLink(token: String, intent: InitialLinkIntent): PersonIdentity =
    api.linkTo(token, intent.challenge, intent.currentProof, intent.additionalProof, intent.personId)
