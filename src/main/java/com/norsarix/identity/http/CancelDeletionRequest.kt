/*
 * Serializes the expected person ID, sent as expected_person_id, when cancelling deletion.
 */
package com.norsarix.identity.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class CancelDeletionRequest(@SerialName("expected_person_id") val expectedPersonId: String)
