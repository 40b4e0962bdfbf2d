/*
 * Holds the editable fields of an Item being added, including its retained details.
 */
package com.norsarix.app.ai

data class AddItemFields(
    val name: String,
    val description: String,
    val kindId: String,
    val ownerId: String,
    val fileIn: String?,
    val partOf: String?,
    val details: List<RetainedItemDetail>,
)
