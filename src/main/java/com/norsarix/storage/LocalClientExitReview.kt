package com.norsarix.storage

/** Summarizes the local Client data which exact-confirmed exit would erase. */
data class LocalClientExitReview(val personId: String, val source: String, val inventories: List<LocalClientExitInventory>)
