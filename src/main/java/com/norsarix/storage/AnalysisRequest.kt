/*
 * Holds the inputs for one analysis: a base64 image and an optional parent id.
 */
package com.norsarix.storage

data class AnalysisRequest(val imageBase64: String, val parentId: String?)
