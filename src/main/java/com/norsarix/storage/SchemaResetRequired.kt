/*
 * Signals that the local database layout does not match and must be recreated.
 */
package com.norsarix.storage

internal class SchemaResetRequired : IllegalStateException("This version needs fresh local app data.")
