/*
 * Enumerates the four stages a revocation flow can be in.
 */
package com.norsarix.app.ui.identity

enum class RevocationStep {
    None,
    Confirm,
    Pending,
    Authenticate
}
