package com.norsarix.identity.http

import kotlinx.serialization.Serializable

/**
 * An empty request body.
 *
 * `object`: a body that carries no information is modelled as the absence of
 * information. Serialized, it is the empty JSON object.
 */
@Serializable
public object EmptyRequest
