package com.norsarix.identity.http

import kotlinx.serialization.Serializable

/**
 * The body of a failure response, carrying its [FailureCode].
 */
@Serializable
public class FailureResponse(
    public val code: FailureCode,
)
