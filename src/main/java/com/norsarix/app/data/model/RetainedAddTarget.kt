/*
 * Pairs a flow with a handle; construction throws unless the handle is 32 lowercase hex
 * characters.
 */
package com.norsarix.app.data.model

data class RetainedAddTarget(
    val flow: RetainedAddFlow,
    val handle: String,
) {
    init { require(handle.matches(Regex("[0-9a-f]{32}"))) { "Invalid retained Add handle" } }
}
