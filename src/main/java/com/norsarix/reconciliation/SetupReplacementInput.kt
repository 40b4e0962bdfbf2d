/*
 * Carries an expected Setup and its replacement, together with the item repairs that accompany
 * that replacement.
 */
package com.norsarix.reconciliation

internal data class SetupReplacementInput(
    val expected: Setup,
    val replacement: Setup,
    val repairs: List<ItemRepair>,
)
