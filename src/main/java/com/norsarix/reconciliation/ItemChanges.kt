package com.norsarix.reconciliation

/**
 * The domain edit for an item. [applyTo] patches name, description, owner,
 * details and photos, and refuses when a dedicated intent is required.
 */
data class ItemChanges(
    val name: Patch<String>,
    val description: Patch<String>,
    val owner: Patch<OwnerId>,
    val details: Patch<List<ItemDetail>>,
    val photos: Patch<List<Photo>>,
    val needsDedicatedIntent: Boolean
) {
    fun applyTo(item: Item): Item {
        // Checked before any patch is applied, so an edit needing a dedicated intent changes no
        // field.
        requireWire(!needsDedicatedIntent, "dedicated_intent_required")
        // Id, kind, filing and partOf are never patched here; copy carries them over unchanged.
        return item.copy(
            name = name.applyTo(item.name),
            description = description.applyTo(item.description),
            ownerId = owner.applyTo(item.ownerId),
            details = details.applyTo(item.details),
            photos = photos.applyTo(item.photos)
        )
    }
}
