/*
 * Names the states a deletion request can be in, serialized by constant name.
 */
package com.norsarix.identity

import kotlinx.serialization.Serializable

@Serializable
enum class DeletionRequestPhase { Prepared, Pending, Cancelling, Accepted, Cancelled }
