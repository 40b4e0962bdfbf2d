/*
 * Decodes a provider's deletion review and builds the domain model only after checking it against
 * the request: matching person, matching challenge expiry and distinct inventory ids, else
 * ProviderUnavailable.
 */
package com.norsarix.identity.http

import com.norsarix.identity.IdentityChallenge
import com.norsarix.identity.PersonDeletionInventory
import com.norsarix.identity.PersonDeletionReview
import com.norsarix.identity.ProviderUnavailable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class DeletionReviewResponse(
    val id: String,
    @SerialName("person_id") val personId: String,
    val inventories: List<DeletionInventoryResponse>,
    @SerialName("expires_at")
    @Serializable(with = StrictSeconds::class)
    val expiresAt: Long,
) {
    fun toModel(expectedPerson: String, challenge: IdentityChallenge): PersonDeletionReview {
        // Both values must equal the request's exactly; for example, expiresAt 1700 against a
        // challenge expiring at 1800 is rejected.
        if (personId != expectedPerson || expiresAt != challenge.expiresAt) throw ProviderUnavailable()
        val rows = inventories.map(DeletionInventoryResponse::toModel)
        // Duplicate inventory ids make the review unusable.
        if (rows.distinctBy(PersonDeletionInventory::id).size != rows.size) throw ProviderUnavailable()
        // The personId is kept as received, already proven equal to expectedPerson.
        return PersonDeletionReview(responseId(id), personId, rows, expiresAt)
    }
}
