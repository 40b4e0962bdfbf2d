/*
 * Pairs a Kind with a list of raw Gson JSON entries.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

internal data class DraftItemInput(val kind: Kind, val entries: List<JsonElement>)
