/*
 * Returns the adapter's current person, which may be null, unchanged.
 */
package com.norsarix.app.data.repository

internal suspend fun nullableAllowedPerson(adapter: LocalInventories): String? =
    adapter.person
