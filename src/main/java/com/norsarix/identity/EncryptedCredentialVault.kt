/*
 * Implements the credential vault over one encrypted record named cloud-credentials-v1, passing
 * every read and write straight through, with an optional key supplier.
 */
package com.norsarix.identity

import android.content.Context

import javax.crypto.SecretKey

class EncryptedCredentialVault(
    context: Context,
    encryptionKey: (() -> SecretKey)? = null
) : CredentialVault {
    private val record = EncryptedRecord(
        context,
        "cloud-credentials-v1",
        StoredSession.serializer(),
        encryptionKey
    )

    override fun read() = record.read()

    override fun write(value: StoredSession?) {
        record.write(value)
    }
}
