/*
 * Keeps one encrypted receipt handoff, made of a request id and an optional private receipt URL.
 * Reads recheck the id format and the receipt, preserve stores only into an empty slot, and clear
 * erases only for the matching request.
 */
package com.norsarix.identity

import android.content.Context

import java.io.File

import javax.crypto.SecretKey

class EncryptedDeletionReceiptVault(
    context: Context,
    encryptionKey: (() -> SecretKey)? = null
) {
    private val record = EncryptedRecord(
        context,
        name,
        ClientDeletionReceipt.serializer(),
        encryptionKey
    )

    companion object {
        private const val name = "deletion-receipt-handoff-v1"
        const val keyAlias = "inventor-deletion-receipt-handoff-v1"
    }

    fun retainedFiles(): List<File> = record.files()

    fun read(): ClientDeletionReceipt? = record.read()?.also {
        check(it.requestId.matches(Regex("[0-9a-f]{32}"))) { "Invalid receipt handoff." }
        // Evaluated for its checks.
        it.receipt
    }

    fun preserve(requestId: String, receipt: DeletionReceipt?) {
        require(requestId.matches(Regex("[0-9a-f]{32}")))
        val next = ClientDeletionReceipt(requestId, receipt?.privateUrl)
        // A successful check yields a non-null Unit, so the write runs only when nothing is
        // stored, and repeating the same handoff is harmless.
        read()?.let { check(it == next) { "Finish the current receipt handoff." } }
            ?: record.write(next)
    }

    fun clear(requestId: String) {
        // With nothing stored this is a no-op, and a different stored id throws instead of being
        // erased.
        val current = read() ?: return
        check(current.requestId == requestId) { "Finish the current receipt handoff." }
        record.write(null)
    }

}
