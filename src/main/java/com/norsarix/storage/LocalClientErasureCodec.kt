/*
 * Stores a LocalClientErasure as a version 1 JSON string and reads it back. decode reads the same
 * five fields that encode writes through the Wire helpers and checks the version with
 * currentVersion. It then rebuilds the review, keeping the Inventories in their stored order, so
 * equality with the recorded plan survives the round trip.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.Wire

object LocalClientErasureCodec {
    fun encode(plan: LocalClientErasure): String = Store.encoded(
        Store.obj(
            "version" to 1,
            "id" to plan.id,
            "person" to plan.review.personId,
            "source" to plan.review.source,
            "inventories" to plan.review.inventories.map {
                Store.obj("id" to it.id, "name" to it.name)
            },
        ),
    )

    fun decode(raw: String): LocalClientErasure {
        val root = Wire.decode(raw).record("version", "id", "person", "source", "inventories")
        root.currentVersion()
        val review = LocalClientExitReview(
            root.field("person").id(), root.field("source").text(),
            root.field("inventories").asJsonArray.map {
                val inventory = it.record("id", "name")
                LocalClientExitInventory(inventory.field("id").id(), inventory.field("name").text())
            },
        )
        return LocalClientErasure(root.field("id").id(), review)
    }
}
