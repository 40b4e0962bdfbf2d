/*
 * Summary of a person's inventories and pending work, taken before signing out.
 */
package com.norsarix.storage

data class CloudExitReview(
    val personId: String,
    val inventories: List<CloudExitInventory>,
    val hasUnsynchronizedWork: Boolean,
    val hasCloudLibrary: Boolean
)
