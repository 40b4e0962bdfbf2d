package com.norsarix.storage

/** One local Inventory that a Client exit would erase, by id and name. */
data class LocalClientExitInventory(val id: String, val name: String)
