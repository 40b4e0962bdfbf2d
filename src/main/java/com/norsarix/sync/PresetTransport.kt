/*
 * Defines a suspendable preset backend: snapshot fetches current state, and change submits a
 * request and returns a receipt, both authorized per person.
 */
package com.norsarix.sync

import com.norsarix.identity.PersonAuthorization
import com.norsarix.reconciliation.PresetReceipt
import com.norsarix.reconciliation.PresetRequest
import com.norsarix.reconciliation.PresetSnapshot

interface PresetTransport {
    suspend fun snapshot(authorization: PersonAuthorization): PresetSnapshot
    suspend fun change(authorization: PersonAuthorization, request: PresetRequest): PresetReceipt
}
