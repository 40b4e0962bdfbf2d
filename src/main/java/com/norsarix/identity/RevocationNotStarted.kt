/*
 * Exception whose fixed message asks for fresh authentication before restarting revocation.
 */
package com.norsarix.identity

class RevocationNotStarted : Exception(
    "Revocation was not recorded; authenticate freshly to start again.",
)
