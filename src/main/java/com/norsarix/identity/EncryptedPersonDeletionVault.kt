/*
 * Backs the person-deletion vault with one encrypted record named person-deletion-v1; writes pass
 * through unchanged, while each non-null read goes to PersonDeletionRequest.validate before being
 * returned.
 */
package com.norsarix.identity

import android.content.Context

import javax.crypto.SecretKey

class EncryptedPersonDeletionVault(
    context: Context,
    encryptionKey: (() -> SecretKey)? = null
) : PersonDeletionVault {
    private val record = EncryptedRecord(
        context,
        "person-deletion-v1",
        StoredPersonDeletion.serializer(),
        encryptionKey
    )

    override fun read(): StoredPersonDeletion? = record.read()?.also(PersonDeletionRequest.Companion::validate)

    override fun write(value: StoredPersonDeletion?) {
        record.write(value)
    }
}
