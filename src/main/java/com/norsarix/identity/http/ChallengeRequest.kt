/*
 * Serializes the ProofPurpose for which a challenge is requested.
 */
package com.norsarix.identity.http

import com.norsarix.identity.ProofPurpose
import kotlinx.serialization.Serializable

@Serializable
internal class ChallengeRequest(val purpose: ProofPurpose)
