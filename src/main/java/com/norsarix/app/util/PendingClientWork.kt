/*
 * Pairs a pending work kind with an inventory name that may be null.
 */
package com.norsarix.app.util

data class PendingClientWork(
    val kind: PendingClientWorkKind,
    val inventoryName: String? = null,
)
