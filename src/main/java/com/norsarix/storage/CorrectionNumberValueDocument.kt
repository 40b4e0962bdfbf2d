/*
 * A decimal number kept as text, with an optional unit.
 */
package com.norsarix.storage

data class CorrectionNumberValueDocument(val decimal: String, val unit: String?)
