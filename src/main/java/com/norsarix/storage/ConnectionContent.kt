/*
 * Checks, under the store's lock, whether a person's inventory holds any local content; the first
 * non-empty source short-circuits the rest.
 */
package com.norsarix.storage

fun Store.hasConnectionContent(person: String, inv: String): Boolean = synchronized(this) {
    // Both LIKE patterns match metadata keys that start with this inventory id, such as
    // recovery:<inv>: followed by anything.
    inventorySnapshot(person, inv).let { snapshot ->
        snapshot.items.isNotEmpty() ||
            retainedAdds(person, inv).isNotEmpty() ||
            drafts(person, inv).isNotEmpty() ||
            scalar(
                "SELECT 1 FROM blob_root WHERE person_id=? AND inventory_id=? LIMIT 1",
                person,
                inv
            ) != null ||
            scalar(
                "SELECT 1 FROM local_metadata WHERE key LIKE ? OR key LIKE ? LIMIT 1",
                "recovery:$inv:%",
                "correction:$inv:%"
            ) != null
    }
}
