package com.norsarix.identity

/**
 * Thrown when the Person has been deleted.
 */
public class PersonDeleted internal constructor(public val personId: String? = null) :
    Exception("This Person has been deleted.")
