package com.norsarix.storage

import com.norsarix.reconciliation.Wire

object LocalClientErasureCodec {
    /**
     * Always written as version 1.
     */
    fun encode(plan: LocalClientErasure): String = Store.encoded(
        Store.obj(
            "version" to 1,
            "id" to plan.id,
            "person" to plan.review.personId,
            "source" to plan.review.source,
            "inventories" to plan.review.inventories.map {
                // Only each inventory's id and name are kept.
                Store.obj("id" to it.id, "name" to it.name)
            },
        ),
    )

    fun decode(raw: String): LocalClientErasure {
        val root = record(Wire.decode(raw), "version", "id", "person", "source", "inventories")
        currentVersion(root)
        val review = LocalClientExitReview(
            id(field(root, "person")), text(field(root, "source")),
            field(root, "inventories").asJsonArray.map {
                val inventory = record(it, "id", "name")
                LocalClientExitInventory(id(field(inventory, "id")), text(field(inventory, "name")))
            },
        )
        return LocalClientErasure(id(field(root, "id")), review)
    }
}
