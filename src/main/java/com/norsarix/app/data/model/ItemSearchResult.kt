package com.norsarix.app.data.model

import com.norsarix.reconciliation.SearchMatchField
import com.norsarix.reconciliation.TextSpan

/**
 * Search hit for an item, suitable for a result list.
 *
 * - [matchField]: which part matched
 * - [nameSpans], [snippetSpans]: ranges of matched text
 */
data class ItemSearchResult(
    val item: Item,
    val kind: String,
    val path: List<String>,
    val matchField: SearchMatchField,
    val snippet: String,
    val nameSpans: List<TextSpan>,
    val snippetSpans: List<TextSpan>,
)
