/*
 * Requests an unlink proof challenge for a person and pairs it with the token used to request it.
 */
package com.norsarix.app.ui.identity

import com.norsarix.identity.IdentityApi
import com.norsarix.identity.IdentityChallenge
import com.norsarix.identity.ProofPurpose

private suspend fun unlinkIdentityChallenge(
  identity: IdentityApi,
  person: String,
  token: String,
): Pair<String, IdentityChallenge> = token to identity.challenge(token, ProofPurpose.Unlink, person)
