/*
 * Holds at most one stored session, read and written whole, and write accepts null.
 */
package com.norsarix.identity

interface CredentialVault {
    fun read(): StoredSession?
    fun write(value: StoredSession?)
}
