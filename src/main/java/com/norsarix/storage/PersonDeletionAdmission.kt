/*
 * Pairs an admission id with the client review it admits.
 */
package com.norsarix.storage

data class PersonDeletionAdmission(
    val id: String,
    val review: PersonDeletionClientReview,
)
