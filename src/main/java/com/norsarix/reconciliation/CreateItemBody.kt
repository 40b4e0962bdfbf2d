package com.norsarix.reconciliation

/**
 * Carries a single item record.
 */
@Suppress("PrivacyPlain")
internal data class CreateItemBody(
    val item: Item,
)
