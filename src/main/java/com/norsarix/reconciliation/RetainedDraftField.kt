package com.norsarix.reconciliation

import com.google.gson.JsonElement

/** A draft field value retained verbatim. */
class RetainedDraftField(private val original: JsonElement) {
    /** A deep copy of the retained value. */
    fun toWire(): JsonElement = original.deepCopy()
}
