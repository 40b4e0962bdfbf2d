/*
 * Stores at most one nullable StoredPersonDeletion, read back or replaced through write.
 */
package com.norsarix.identity

interface PersonDeletionVault {
    fun read(): StoredPersonDeletion?

    fun write(value: StoredPersonDeletion?)
}
