/*
 * Keeps one nullable PendingIdentity in an EncryptedRecord named pending-identity-v1; read and
 * write pass straight through to it, and only this module can call them.
 */
package com.norsarix.identity

import android.content.Context
import javax.crypto.SecretKey

class PendingIdentityVault(
    context: Context,
    encryptionKey: (() -> SecretKey)? = null,
) {
    private val record = EncryptedRecord(
        context = context,
        name = "pending-identity-v1",
        serializer = PendingIdentity.serializer(),
        encryptionKey = encryptionKey,
    )

    internal fun read(): PendingIdentity? = record.read()
    /**
     * Null is accepted and handed to the record unchanged.
     */
    internal fun write(identity: PendingIdentity?) {
        record.write(identity)
    }
}
