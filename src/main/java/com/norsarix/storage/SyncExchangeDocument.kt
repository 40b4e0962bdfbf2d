package com.norsarix.storage

import com.google.gson.JsonObject

/**
 * Reading of an operation collection together with its retained envelope.
 * [local] builds one from operation descriptors or from a JSON object.
 */
data class SyncExchangeDocument(
    val format: Long?,
    val operations: List<ReplicaOperationDescriptor>,
    val hasOnlyKnownFields: Boolean,
    val retainedEnvelope: JsonObject,
) {
    companion object {
        /**
         * Descriptors go through ReplicaDocumentCodec.exchangeEnvelope.
         */
        fun local(operations: Collection<ReplicaOperationDescriptor>): SyncExchangeDocument =
            ReplicaDocumentCodec.exchangeEnvelope(operations)

        /**
         * The JsonObject overload leaves all decoding to ReplicaDocumentCodec.exchange and adds no
         * checks here.
         */
        fun local(value: JsonObject): SyncExchangeDocument = ReplicaDocumentCodec.exchange(value)
    }
}
