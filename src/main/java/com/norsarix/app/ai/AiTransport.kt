package com.norsarix.app.ai

import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.SignInRequired

/**
 * The payload-typed wire boundary.
 *
 * The implementation sends every request with the given Person Authorization and
 * reports failures as [AiFailure] or a Person-identity outcome.
 */
interface AiTransport {
    @Throws(AiFailure::class, PersonDeleted::class, SignInRequired::class)
    suspend fun access(authorization: PersonAuthorization, inventory: String): AiAccess
    suspend fun request(authorization: PersonAuthorization, inventory: String, action: AiAction, body: AiRequest): AiResult
}
