/*
 * Reads the person currently held by the local inventories adapter.
 */
package com.norsarix.app.data.repository

internal suspend fun allowedPerson(adapter: LocalInventories): String = adapter.person
