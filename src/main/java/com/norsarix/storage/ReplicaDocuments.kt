/*
 * Shared whole-string patterns: permanent identifiers are 32 lowercase hex digits, blob
 * identifiers 64.
 */
package com.norsarix.storage

internal val PERMANENT_ID = Regex("[0-9a-f]{32}")
internal val BLOB_ID = Regex("[0-9a-f]{64}")
