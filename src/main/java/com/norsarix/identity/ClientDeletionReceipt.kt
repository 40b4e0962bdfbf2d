/*
 * Serializable deletion record that keeps its receipt URL private and exposes it only wrapped in a
 * DeletionReceipt. toString hides both fields.
 */
package com.norsarix.identity

import kotlinx.serialization.Serializable

@Serializable
data class ClientDeletionReceipt(val requestId: String, private val receiptUrl: String?) {
    val receipt: DeletionReceipt? get() = receiptUrl?.let(::DeletionReceipt)
    override fun toString() = "ClientDeletionReceipt(redacted)"
}
