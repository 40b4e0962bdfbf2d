package com.norsarix.identity.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The closed set of failure codes the chassis produces.
 */
@Serializable
public enum class FailureCode {
    /** The requested person has been deleted. */
    @SerialName("person_deleted")
    PersonDeleted,

    /** Revocation has not been started for the requested person. */
    @SerialName("revocation_not_started")
    RevocationNotStarted,
}
