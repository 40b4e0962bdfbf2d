/*
 * Immutable record of one field definition: name, type, optional choices, required flag, sort
 * position, label, units and date precisions.
 */
package com.norsarix.app.data.model

data class TypeField(
    val id: Long,
    val fieldName: String,
    val fieldType: String,
    val options: List<String>?,
    val required: Boolean,
    val sortOrder: Int,
    val label: String? = null,
    val unit: String? = null,
    val compatibleUnits: List<String> = emptyList(),
    val datePrecisions: List<String> = emptyList()
)
