/*
 * Wraps an owner identity; construction throws unless it matches PERMANENT_ID.
 */
package com.norsarix.storage

import kotlin.jvm.JvmInline

@JvmInline
value class ReplicaOwnerId(val value: String) {
    init {
        require(PERMANENT_ID.matches(value)) { "Invalid Owner identity" }
    }
}
