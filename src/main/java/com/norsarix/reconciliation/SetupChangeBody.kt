/*
 * Pairs the Setup a change expects to find with the Setup that replaces it.
 */
package com.norsarix.reconciliation

internal data class SetupChangeBody(
    val expected: Setup,
    val replacement: Setup,
)
