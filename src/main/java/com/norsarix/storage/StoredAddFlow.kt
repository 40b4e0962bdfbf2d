/*
 * Enumerates the four flows a stored add summary can record.
 */
package com.norsarix.storage

enum class StoredAddFlow {
    Manual,
    Quick,
    Inventorize,
    Batch,
}
