/*
 * Immutable value of a nullable id, a name and a type id.
 */
package com.norsarix.app.data.model

data class BreadcrumbItem(
    val id: String?,
    val name: String,
    val typeId: String
)
