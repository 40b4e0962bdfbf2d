/*
 * A detail row that keeps a JSON projection next to the display text it exposes.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject

internal class OpaqueDraftDetailRow(internal val retainedProjection: JsonObject, override val display: String) : DetailReadRow
