/*
 * A message-less IllegalStateException subtype that callers can catch apart from other state
 * errors.
 */
package com.norsarix.storage

class EarlierActionPending : IllegalStateException()
