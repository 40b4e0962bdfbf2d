/*
 * Wraps a failure to open deletion recovery, keeping the thrown exception as cause.
 */
package com.norsarix.app.identity

class PersonDeletionRecoveryLaunchException(cause: Exception) :
    RuntimeException("Deletion recovery couldn't open.", cause)
