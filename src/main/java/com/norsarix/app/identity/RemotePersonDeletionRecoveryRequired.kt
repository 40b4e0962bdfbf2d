package com.norsarix.app.identity

/**
 * The Person was deleted remotely but recording it on this Client failed; the failure is kept as
 * the cause and [personId] names the deletion still to record.
 */
class RemotePersonDeletionRecoveryRequired(val personId: String, cause: Exception) :
    RuntimeException("Record this Person's deletion before using this Client.", cause)
