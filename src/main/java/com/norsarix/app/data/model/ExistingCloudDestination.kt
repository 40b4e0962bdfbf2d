/*
 * Immutable value pairing a person id with a list of inventory strings.
 */
package com.norsarix.app.data.model

data class ExistingCloudDestination(
    val personId: String,
    val inventories: List<String>
)
