/*
 * Serializes a person-deletion admission to a versioned JSON string and reads it back into the
 * same shape. Encoding flattens the review into top-level keys and writes the local and cloud
 * inventory lists as arrays of small objects. Decoding checks the version, then rebuilds the local
 * and cloud reviews from those keys, sharing one person id between the outer review and the cloud
 * review.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.Wire

internal object PersonDeletionAdmissionCodec {
    /**
     * Only review.personId is written. The cloud review's person has no key of its own, so decode
     * fills it from this same value.
     */
    fun encode(admission: PersonDeletionAdmission): String = Store.encoded(
        Store.obj(
            "version" to 1,
            "id" to admission.id,
            "person" to admission.review.personId,
            "sign_in" to admission.review.signInId,
            "local_person" to admission.review.local.personId,
            "source" to admission.review.local.source,
            "local" to admission.review.local.inventories.map { inventory ->
                Store.obj("id" to inventory.id, "name" to inventory.name)
            },
            "cloud" to admission.review.cloud.inventories.map { inventory ->
                Store.obj(
                    "id" to inventory.id,
                    "name" to inventory.name,
                    "downloading" to inventory.downloading,
                )
            },
            "unsynchronized" to admission.review.cloud.hasUnsynchronizedWork,
            "library" to admission.review.cloud.hasCloudLibrary,
        ),
    )

    fun decode(raw: String): PersonDeletionAdmission {
        // The same key names must be used here as in encode, because each field is read back by
        // name.
        val root = Wire.decode(raw).record(
            "version",
            "id",
            "person",
            "sign_in",
            "local_person",
            "source",
            "local",
            "cloud",
            "unsynchronized",
            "library",
        )
        // The version is checked before any other field is read.
        root.currentVersion()
        val person = root.field("person").id()
        // local_person is read apart from person, so the local review can name a different person
        // than the outer review.
        val local = LocalClientExitReview(
            root.field("local_person").id(),
            root.field("source").text(),
            root.field("local").asJsonArray.map { value ->
                val item = value.record("id", "name")
                LocalClientExitInventory(
                    item.field("id").id(),
                    item.field("name").text(),
                )
            },
        )
        val cloud = CloudExitReview(
            person,
            root.field("cloud").asJsonArray.map { value ->
                val item = value.record("id", "name", "downloading")
                // Cloud names are read with nullableText, so a missing name can come back null,
                // while local names use text.
                CloudExitInventory(
                    item.field("id").id(),
                    item.field("name").nullableText(),
                    item.field("downloading").flag(),
                )
            },
            root.field("unsynchronized").flag(),
            root.field("library").flag(),
        )
        return PersonDeletionAdmission(
            root.field("id").id(),
            PersonDeletionClientReview(
                person,
                root.field("sign_in").id(),
                local,
                cloud,
            ),
        )
    }
}
