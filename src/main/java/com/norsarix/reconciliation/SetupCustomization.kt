/*
 * Bundles a Setup with retained and container kind-id lists, either of which may be null.
 */
package com.norsarix.reconciliation

data class SetupCustomization(
    val setup: Setup,
    val retainedKindIds: List<KindId>?,
    val containerKindIds: List<KindId>?,
)
