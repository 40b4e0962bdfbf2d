package com.norsarix.reconciliation

// One item found by a search: its identity, kind and path, the field that
// matched, and the highlighted spans within the name and the snippet.
data class ItemSearchProjection(
    val id: String,
    val name: String,
    val kind: String,
    val path: List<String>,
    val matchField: SearchMatchField,
    val snippet: String,
    val nameSpans: List<TextSpan>,
    val snippetSpans: List<TextSpan>,
)
