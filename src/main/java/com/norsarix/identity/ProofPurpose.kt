/*
 * Serializable set of purposes a proof may serve, each encoded as its lowercase serial name.
 */
package com.norsarix.identity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ProofPurpose {
    @SerialName("establish") Establish,
    @SerialName("link") Link,
    @SerialName("unlink") Unlink,
    @SerialName("revoke") Revoke,
    @SerialName("delete") Delete,
}
