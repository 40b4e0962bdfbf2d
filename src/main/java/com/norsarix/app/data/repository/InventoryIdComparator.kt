/*
 * Orders inventories by id alone, using the natural ordering of ids.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.Inventory

class InventoryIdComparator : Comparator<Inventory> {
    override fun compare(a: Inventory, b: Inventory): Int = compareValues(a.id, b.id)
}
