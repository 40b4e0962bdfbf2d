/*
 * Turns a bundled JSON array into starter presets by handing it to StarterCatalogCodec.decode.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray

fun readStarters(bundled: JsonArray): List<StarterPreset> =
    StarterCatalogCodec.decode(bundled)
