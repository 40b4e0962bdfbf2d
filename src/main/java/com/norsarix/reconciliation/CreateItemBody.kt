package com.norsarix.reconciliation

/**
 * Carries a single item record.
 */
@Suppress("PrivacyPlain")
private data class CreateItemBody(
    val item: Item,
)
