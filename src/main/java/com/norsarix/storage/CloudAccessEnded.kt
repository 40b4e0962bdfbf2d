/*
 * Exception thrown when a person's cloud sign-in can no longer be used.
 */
package com.norsarix.storage

class CloudAccessEnded : IllegalStateException("This Client's cloud access has ended.")
