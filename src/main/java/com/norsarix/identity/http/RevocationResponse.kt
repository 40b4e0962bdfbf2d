/*
 * Decodes a response with an id and a strictly boolean ready flag, then converts it into
 * RevocationProgress.
 */
package com.norsarix.identity.http

import com.norsarix.identity.RevocationProgress
import kotlinx.serialization.Serializable

@Serializable
internal class RevocationResponse(
    val id: String,
    @Serializable(with = StrictBoolean::class) val ready: Boolean
) {
    /**
     * The raw id goes through responseId before it reaches the model.
     */
    fun toModel() = RevocationProgress(responseId(id), ready)
}
