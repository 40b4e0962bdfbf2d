/*
 * Immutable value holding an id, a name and a default flag; data-class equality compares all
 * three.
 */
package com.norsarix.app.data.model

data class Owner(
    val id: String,
    val name: String,
    val isDefault: Boolean
)
