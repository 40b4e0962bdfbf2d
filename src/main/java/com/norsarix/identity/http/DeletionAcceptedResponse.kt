/*
 * Decodes a deletion acceptance body by reading its receipt_path key.
 */
package com.norsarix.identity.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class DeletionAcceptedResponse(
    @SerialName("receipt_path")
    val receiptPath: String
)
