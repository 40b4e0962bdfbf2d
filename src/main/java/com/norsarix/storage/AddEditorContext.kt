/*
 * Carries editor JSON text and an error message, either of which may be null.
 */
package com.norsarix.storage

data class AddEditorContext(val json: String?, val error: String?)
