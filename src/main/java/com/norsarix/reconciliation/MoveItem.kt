/*
 * Holds one Filing paired with a KindId that may be null.
 */
package com.norsarix.reconciliation

data class MoveItem(
    val fileIn: Filing,
    val kindId: KindId?,
)
